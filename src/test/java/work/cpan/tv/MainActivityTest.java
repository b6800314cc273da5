/*
 * Tests the main board after Board.openBoard, which logs in with the one-group account, waits for
 * the tiles and the update dialog, and returns the activity. The board has three
 * FileGroupComponent sections on a 960x540 dp landscape screen: shortcuts, shared files and
 * support files. Helpers read tiles by index and list their names, and clicks that open dialogs
 * idle the main looper so the dialog exists before it is read. Native graphics keep bitmap
 * decoding as on a device, so SVG icons follow the SVG path.
 */
package work.cpan.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.PictureDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
// Native graphics decode bitmaps as a device does, so an SVG icon is not taken for a bitmap.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Board.start();
    }

    /**
     * Every name is followed by '|', so a section with no tiles gives an empty string.
     */
    private static String names(FileGroupComponent group) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < Board.tiles(group).getChildCount(); i++) {
            names.append(tile(group, i).getName()).append('|');
        }
        return names.toString();
    }

    @Test
    public void boardShowsTheGroupAndItsThreeSections() throws Exception {
        MainActivity activity = Board.openBoard();
        assertEquals("研发部", ((TextView) activity.findViewById(R.id.txtGroupName)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgLogo).getVisibility());
        // The shortcut section is the first child of the container.
        assertEquals(activity.groupShortcuts, ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0));
        assertEquals("刷新|重新登录|本机|周报.pdf|", names(activity.groupShortcuts));
        assertEquals("宣传片.mp4|计划.docx|", names(activity.groupSharedFiles));
        assertEquals("使用帮助|", names(activity.groupSupportFiles));
        // 960 dp less 16 fits 9 columns of 104 dp.
        assertEquals(9, ((GridLayout) Board.tiles(activity.groupShortcuts)).getColumnCount());

        // The first shared file's icon is SVG; waiting for a PictureDrawable shows that it was
        // decoded through the SVG path and not as a bitmap.
        ImageView icon = Board.tiles(activity.groupSharedFiles).getChildAt(0).findViewById(R.id.buttonImage);
        Board.await(() -> icon.getDrawable() instanceof PictureDrawable);
    }

    private static FileButtonComponent tile(FileGroupComponent group, int index) {
        return (FileButtonComponent) Board.tiles(group).getChildAt(index);
    }

    private static AlertDialog clickForDialog(View view) {
        view.performClick();
        // Idling runs the click's posted work, so the dialog is shown before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void refreshTileReloadsAndReplacesTheTiles() throws Exception {
        MainActivity activity = Board.openBoard();
        // Refresh builds new tile views, so a different object at index 0 shows the reload is
        // done; section sizes stay at four and two.
        View first = tile(activity.groupShortcuts, 0);
        first.performClick();
        assertEquals("刷新成功", ShadowToast.getTextOfLatestToast());
        Board.await(() -> tile(activity.groupShortcuts, 0) != first);
        assertEquals(4, Board.tiles(activity.groupShortcuts).getChildCount());
        assertEquals(2, Board.tiles(activity.groupSharedFiles).getChildCount());
    }

    @Test
    public void reloginTileAsksThenClearsTheToken() throws Exception {
        MainActivity activity = Board.openBoard();
        // Cancelling the relogin dialog leaves the token in place.
        clickForDialog(tile(activity.groupShortcuts, 1)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(Board.prefs().getString("token", null));

        clickForDialog(tile(activity.groupShortcuts, 1)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Board.prefs().getString("token", null));
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The flags must be exactly these two, so the login screen starts a new task with nothing
        // left behind it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
    }

    @Test
    public void tilesOpenTheirFiles() throws Exception {
        MainActivity activity = Board.openBoard();
        // The third shortcut tile starts no activity, at least none during the click itself.
        tile(activity.groupShortcuts, 2).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        tile(activity.groupSharedFiles, 1).performClick();
        Intent document = shadowOf(activity).getNextStartedActivity();
        // A docx tile opens WebActivity synchronously, passing the file's type and id as extras.
        assertEquals(WebActivity.class.getName(), document.getComponent().getClassName());
        assertEquals("docx", document.getStringExtra("fileType"));
        assertEquals("f3", document.getStringExtra("fileId"));

        tile(activity.groupSharedFiles, 0).performClick();
        Intent[] media = new Intent[1];
        Board.await(() -> (media[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, media[0].getAction());
        assertEquals("video/*", media[0].getType());
        assertEquals("https://api.tvfiles.example/files/f2", media[0].getDataString());

        // A file outside the group is refused by the server.
        FileButtonComponent foreign = new FileButtonComponent(activity);
        // A tile built by hand with an id outside the group is refused by the server and shows an
        // error toast.
        foreign.setFileType("mp4");
        foreign.setFileId("f5");
        foreign.performClick();
        Board.await(() -> "获取视频文件错误!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void backAsksBeforeExit() throws Exception {
        MainActivity activity = Board.openBoard();
        // Back shows a confirmation; the negative button keeps the activity and the positive one
        // finishes it.
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
