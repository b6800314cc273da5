/*
 * Helpers for dark-themed dialogs: alert shows a one-button message, and fixTheme resizes an
 * already shown dialog's positive and negative buttons to 36 dp tall.
 */
package work.cpan.tv;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

public class DialogUtils {

    public static void alert(Context context, String title, String text) {

        // Showing a dialog over a finishing activity can fail because its window is going away, so
        // the alert is dropped instead.
        if( (context instanceof Activity) && ((Activity) context).isFinishing() ) return ;

        new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DarkDialogTheme))
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton("确定", null)
                .show();

    }

    /**
     * Call after show(): before that the buttons may not exist, which is why each is null-checked;
     * the casts assume the buttons sit in a LinearLayout.
     */
    public static void fixTheme(AlertDialog dialog) {

        // set height

        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if(positive!=null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) positive.getLayoutParams();
            layoutParams.height = ScreenUtils.dp2px(dialog.getContext(), 36);
            positive.setLayoutParams(layoutParams);
        }

        Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if(negative!=null) {
            LinearLayout.LayoutParams negativeLayoutParams = (LinearLayout.LayoutParams) negative.getLayoutParams();
            negativeLayoutParams.height = ScreenUtils.dp2px(dialog.getContext(), 36);
            negative.setLayoutParams(negativeLayoutParams);
        }

    }



}
