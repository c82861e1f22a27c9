package lal.adhish.gifprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A small stand-in for the gif progress bar library's GifView (lal.adhish.gifprogressbar), which no
 * registry serves, written from this app's calls. The app only calls setImageResource, which this
 * ImageView shows as it is (the first frame of a GIF).
 */
public class GifView extends ImageView {

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
