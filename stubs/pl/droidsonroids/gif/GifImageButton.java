// Stand-in for pl.droidsonroids.gif.GifImageButton from pl.droidsonroids:android-gif-drawable, whose
// native decoder cannot load on the JVM where Robolectric runs the app. The app only inflates it
// from layouts and sets click listeners, so a plain ImageButton does.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class GifImageButton extends ImageButton
{
	public GifImageButton(Context context)
	{
		super(context);
	}

	public GifImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
