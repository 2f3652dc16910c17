// Stand-in for android-gif-drawable's GifImageView, whose native decoder does not load under
// Robolectric: a plain ImageView that shows the resource as a still image.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Unlike the library, only the two-argument constructor exists here.
 */
public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
