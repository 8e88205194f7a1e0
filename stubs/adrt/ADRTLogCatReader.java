// Stand-in for adrt.ADRTLogCatReader, the log hook that the AIDE IDE's debugger (a host program, not
// part of this app) injects into the Activities it builds. Outside AIDE there is no debugger to talk
// to, so onContext does nothing.
package adrt;

import android.content.Context;

public class ADRTLogCatReader
{
	public static void onContext(Context context, String packageName)
	{
	}
}
