// Stand-in for pl.droidsonroids.gif.GifDrawable (see GifImageView): shows the GIF's first frame,
// and start() and stop() switch its running state.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;

public class GifDrawable extends BitmapDrawable implements Animatable {
    private boolean running;

    GifDrawable(Resources res, Bitmap firstFrame) {
        super(res, firstFrame);
    }

    @Override
    public void start() {
        // Only sets a flag; the library's drawable starts playing its frames.
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
