package work.cpan.tv;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Converts between dp and px with the screen density, and reports the screen's size in px.
 */
public class ScreenUtils {

    public static int dp2px(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int px2dp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static Point screenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
