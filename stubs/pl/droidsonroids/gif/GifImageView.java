package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for android-gif-drawable's GifImageView, whose served build holds only native
 * libraries for Android devices: a plain ImageView that shows whatever drawable it is given.
 */
public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    /**
     * A GIF named by android:src loads as an ordinary resource drawable here; the library's view
     * turns it into a GifDrawable.
     */
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
