package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for android-gif-drawable's GifDrawable: the library is served but needs its native
 * Android library, which no JVM loads. This one plays the GIF resource's frames with the
 * platform's android.graphics.Movie, scaled to the drawable's bounds.
 */
public class GifDrawable extends Drawable implements Animatable {

    private Movie mMovie;

    private boolean mRunning = false;

    private long mStartTime;

    // position in the animation where stop() left it
    private int mPausedTime = 0;

    public GifDrawable(Resources res, int id) throws IOException {
        try (InputStream in = res.openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            byte[] data = out.toByteArray();
            mMovie = Movie.decodeByteArray(data, 0, data.length);
        } catch (Resources.NotFoundException e) {
            throw new IOException(e);
        }
        if (mMovie == null) {
            throw new IOException("not a GIF: resource " + id);
        }
        start();
    }

    private int currentTime() {
        int duration = mMovie.duration();
        if (duration <= 0) {
            return 0;
        }
        long time = mRunning ? SystemClock.uptimeMillis() - mStartTime : mPausedTime;
        return (int) (time % duration);
    }

    @Override
    public void draw(Canvas canvas) {
        if (mMovie == null) {
            return;
        }
        Rect bounds = getBounds();
        mMovie.setTime(currentTime());
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        if (mMovie.width() > 0 && mMovie.height() > 0) {
            canvas.scale((float) bounds.width() / mMovie.width(), (float) bounds.height() / mMovie.height());
        }
        mMovie.draw(canvas, 0, 0);
        canvas.restore();
        if (mRunning) {
            invalidateSelf();
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mMovie == null ? -1 : mMovie.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return mMovie == null ? -1 : mMovie.height();
    }

    @Override
    public void start() {
        if (!mRunning && mMovie != null) {
            mStartTime = SystemClock.uptimeMillis() - mPausedTime;
            mRunning = true;
            invalidateSelf();
        }
    }

    @Override
    public void stop() {
        if (mRunning) {
            mPausedTime = currentTime();
            mRunning = false;
        }
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    public void recycle() {
        stop();
        mMovie = null;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
