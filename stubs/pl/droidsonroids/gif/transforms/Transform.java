// Stand-in for pl.droidsonroids.gif.transforms.Transform from pl.droidsonroids:android-gif-drawable,
// whose native decoder cannot load on the JVM where Robolectric runs the app. See GifDrawable.
package pl.droidsonroids.gif.transforms;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Takes over the drawing of a GifDrawable: when one is set, GifDrawable.draw hands it the canvas,
 * the drawable's paint and the current frame instead of painting the frame itself.
 */
public interface Transform
{
	void onBoundsChange(Rect bounds);

	void onDraw(Canvas canvas, Paint paint, Bitmap buffer);
}
