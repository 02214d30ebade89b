package util;

import android.widget.ImageView;

public class AnimUtils {

    /** Turns the arrow to 180 degrees when expanded, back to 0 when collapsed. */
    public static void rotateArrow(ImageView arrow, boolean expanded, long duration) {
        arrow.animate().rotation(expanded ? 180f : 0f).setDuration(duration).start();
    }
}
