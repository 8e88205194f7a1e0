// Stand-in for pl.droidsonroids.gif.GifImageView from pl.droidsonroids:android-gif-drawable, whose
// native decoder cannot load on the JVM where Robolectric runs the app. The app only gives it a
// GifDrawable through setImageDrawable, which a plain ImageView already shows and animates.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView
{
	public GifImageView(Context context)
	{
		super(context);
	}

	public GifImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
