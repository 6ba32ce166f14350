package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for android-gif-drawable's GifDrawable (its served build holds only native libraries
 * for Android devices). It decodes the GIF file it is given and shows its first frame.
 */
public class GifDrawable extends BitmapDrawable {

    public GifDrawable(String path) throws IOException {
        super(Resources.getSystem(), decode(path));
    }

    public GifDrawable(File file) throws IOException {
        this(file.getPath());
    }

    private static Bitmap decode(String path) throws IOException {
        // Any format BitmapFactory reads is accepted here, PNG or JPEG too, where the library
        // rejects a file that is not a GIF with an IOException.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new IOException("Cannot decode GIF " + path);
        }
        return bitmap;
    }

    /**
     * Sets how many times the animation loops, 0 for ever; the first frame shown here does not
     * move, so there is nothing to loop.
     */
    public void setLoopCount(int loopCount) {
    }
}
