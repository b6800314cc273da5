/*
 * Launches the app the way a launcher would and prints its first screen, on a 960x540 dp landscape
 * television configuration. Board.start resets the app and makes the server available, the package
 * manager supplies the launch intent, and Robolectric creates, starts and resumes the activity
 * that intent names. The decor view tree is then walked and each visible text view is printed with
 * its text and hint. Nothing is asserted; the test only fails if startup throws.
 */
package work.cpan.tv;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's start under Robolectric, its host here (README: mvn -q test -Dtest=Launch): starts the
 * stand-in server, opens on a TV-sized screen the manifest's launcher activity and prints what its first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class Launch {

    @Test
    public void start() throws Exception {
        Board.start();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("work.cpan.tv");
        // Loading the class named by the intent means the test follows whichever activity the
        // manifest marks as the launcher.
        Class<?> activity = Class.forName(launcher.getComponent().getClassName());
        View screen = Robolectric.buildActivity(activity.asSubclass(android.app.Activity.class), launcher)
                .setup().get().getWindow().getDecorView();
        System.out.println("Started " + activity.getSimpleName() + "; its screen shows:");
        print(screen, "  ");
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts are TextViews too, so they are printed with their text and their
        // insides are not walked.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + " \"" + text.getText() + "\""
                    + (text.getHint() == null ? "" : " (hint \"" + text.getHint() + "\")"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children keep the same indent, so the printout is a flat list in layout order.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
