package work.cpan.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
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
    }

    @Test
    public void loginWithOneGroupOpensTheBoard() throws Exception {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        Intent next = Board.login(activity, "13800000001", "one-group");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(Board.prefs().getString("token", null));
        assertEquals("13800000001", Board.prefs().getString("username", null));
    }

    @Test
    public void storedTokenLogsInByItself() throws Exception {
        Board.login(Robolectric.setupActivity(LoginActivity.class), "13800000001", "one-group");
        String stored = Board.prefs().getString("token", null);

        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("13800000001", ((EditText) again.findViewById(R.id.txtUserName)).getText().toString());
        Board.await(() -> again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertNotEquals(stored, Board.prefs().getString("token", null));
    }

    @Test
    public void refusedStoredTokenLeavesTheFormQuietly() throws Exception {
        Board.prefs().edit().putString("token", "stale").commit();
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        Thread.sleep(1500);
        Board.await(() -> true);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
    }
}
