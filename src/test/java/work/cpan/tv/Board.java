package work.cpan.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the stand-in server (stubs/BoardServer.java) once per JVM, and waits for the
 * app's requests by running the main looper, where the HTTP client delivers its callbacks.
 */
public final class Board {

    private Board() {
    }

    /** Starts the stand-in and clears what an earlier test of this sandbox left in the app. */
    public static void start() throws Exception {
        HttpHelper.token = null;
        Const.ApplicationContext = RuntimeEnvironment.getApplication();
        prefs().edit().clear().commit();
        // Robolectric loads test classes once per sandbox, so the flag lives in the JVM itself.
        if (System.getProperty("board.started") != null) {
            return;
        }
        System.setProperty("board.started", "true");
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("fastjson.jar"), "stubs/BoardServer.java", "stubs/board.json")
                .redirectErrorStream(true).redirectOutput(new File("target/board-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException e) {
                if (!server.isAlive() || System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("the stand-in server did not start; see target/board-server.log");
                }
                Thread.sleep(100);
            }
        }
    }

    public static android.content.SharedPreferences prefs() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(Const.SharedPreferencesKey, Context.MODE_PRIVATE);
    }

    /** Fills in the login form and presses its button. */
    public static void submit(LoginActivity activity, String phone, String password) {
        ((EditText) activity.findViewById(R.id.txtUserName)).setText(phone);
        ((EditText) activity.findViewById(R.id.txtPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
    }

    /** Logs in on the login form and returns the intent of the activity it starts. */
    public static Intent login(LoginActivity activity, String phone, String password) throws Exception {
        submit(activity, phone, password);
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Logs in with the stand-in's one-group account and opens its main board. */
    public static MainActivity openBoard() throws Exception {
        login(Robolectric.setupActivity(LoginActivity.class), "13800000001", "one-group");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The board is up once its tiles are, and the update offer (installed 1, released 2) is.
        await(() -> tiles(activity.groupShortcuts).getChildCount() > 0 && ShadowDialog.getLatestDialog() != null);
        return activity;
    }

    public static ViewGroup tiles(FileGroupComponent group) {
        return group.findViewById(R.id.buttonContainer);
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the app");
            }
            Thread.sleep(20);
        }
    }
}
