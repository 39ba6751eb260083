// Stand-in for pl.droidsonroids.gif.GifImageView: the served package's native GIF decoder is built
// for Android devices and cannot load here. Turns the android:src GIF into a GifDrawable.
package pl.droidsonroids.gif;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only src is wrapped; the library's view also wraps a GIF background.
        if (getDrawable() instanceof BitmapDrawable) {
            setImageDrawable(new GifDrawable(getResources(), ((BitmapDrawable) getDrawable()).getBitmap()));
        }
    }
}
