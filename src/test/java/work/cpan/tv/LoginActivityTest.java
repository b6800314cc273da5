/*
 * Tests the login screen against the server that Board.start provides, which sets up one account
 * with a single group, one with two groups and one with none. Each test builds a fresh
 * LoginActivity, and Board.login or Board.submit fills in the form and waits on the main looper
 * for the result. Preferences and the token are cleared before every test, so a stored token
 * exists only when a test stores it.
 */
package work.cpan.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        Board.start();
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp")
    public void narrowScreenShowsOnlyTheLoginForm() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        assertNotNull(activity.findViewById(R.id.btnLogin));
        assertEquals(View.GONE, activity.findViewById(R.id.qrPanel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lvVideo).getVisibility());
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.lvVideo)).getChildCount());

        for (int key : new int[]{KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER}) {
            // Focus is requested again each time because the previous key press has already moved
            // it to the login button.
            activity.findViewById(R.id.txtPassword).requestFocus();
            // Both the Enter key and the keypad Enter key in the password field move focus to the
            // login button.
            activity.findViewById(R.id.txtPassword).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            assertTrue(activity.findViewById(R.id.btnLogin).isFocused());
        }
    }

    @Test
    public void loginWithOneGroupOpensTheBoard() throws Exception {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        Intent next = Board.login(activity, "13800000001", "one-group");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A successful login stores both the token and the phone number in preferences.
        assertNotNull(Board.prefs().getString("token", null));
        assertEquals("13800000001", Board.prefs().getString("username", null));
    }

    @Test
    public void storedTokenLogsInByItself() throws Exception {
        // The first login stores a token; the second activity reads the phone number and token
        // back from preferences.
        Board.login(Robolectric.setupActivity(LoginActivity.class), "13800000001", "one-group");
        String stored = Board.prefs().getString("token", null);

        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("13800000001", ((EditText) again.findViewById(R.id.txtUserName)).getText().toString());
        Board.await(() -> again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // Logging in with the stored token replaces it with a new one.
        assertNotEquals(stored, Board.prefs().getString("token", null));
    }

    @Test
    public void refusedStoredTokenLeavesTheFormQuietly() throws Exception {
        // The server rejects this token, so the automatic login started in onCreate fails.
        Board.prefs().edit().putString("token", "stale").commit();
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        // The pause gives the HTTP call time to complete before the main looper runs, and the
        // await with a constant true idles that looper once to deliver the result.
        Thread.sleep(1500);
        Board.await(() -> true);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A refused stored token neither opens the board nor shows a toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void blankOrRefusedLoginsStayOnTheForm() throws Exception {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        View button = activity.findViewById(R.id.btnLogin);
        button.performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        // A password of only spaces is treated as blank, and no request is sent, so the button
        // stays enabled.
        Board.submit(activity, "13800000001", "  ");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        assertTrue(button.isEnabled());

        Board.submit(activity, "13800000001", "wrong");
        // The button is disabled while a login request is in flight and re-enabled when it
        // finishes.
        assertFalse(button.isEnabled());
        Board.await(button::isEnabled);
        // The error is the code in brackets and the message, cut to 20 characters: 14 for the
        // bracketed code, a space and 5 Chinese characters.
        assertEquals("[LOGIN_FAILED] 手机号或密...", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void accountWithoutGroupsGetsANotice() throws Exception {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        Board.submit(activity, "13800000003", "no-group");
        Board.await(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("您未创建或加入任何群"));
        // An account with no group is shown a notice and no token is stored.
        assertNull(Board.prefs().getString("token", null));
    }

    @Test
    public void severalGroupsOpenAChooserAndTheChosenOneIsGranted() throws Exception {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        Board.submit(activity, "13800000002", "two-groups");
        Board.await(() -> ShadowDialog.getLatestDialog() != null);
        ListView groups = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Chooser items are numbered from 1, so position 1 shows the second group.
        assertEquals("2. 行政部", groups.getAdapter().getItem(1));
        // Position 1 with id 1 picks the second group.
        groups.performItemClick(null, 1, 1);
        Board.await(() -> shadowOf(activity).getNextStartedActivity() != null);

        MainActivity board = Robolectric.setupActivity(MainActivity.class);
        TextView name = board.findViewById(R.id.txtGroupName);
        Board.await(() -> name.getText().length() > 0);
        assertEquals("行政部", name.getText().toString());
        // The board shows the chosen group's name, and this group has no logo.
        assertEquals(View.GONE, board.findViewById(R.id.imgLogo).getVisibility());
    }
}
