/*
 * Builds WebActivity under Robolectric with a pdf file type and file id, then checks through the
 * WebView's shadow what the activity does. It checks the URL it loads, the "android" script
 * interface, the reload button, the error page and toast on a failed load, which URLs its
 * WebViewClient keeps in the view, and its waiting dialogs. setUp builds a fresh activity and view
 * for each test.
 */
package work.cpan.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private WebActivity activity;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built, so whatever it sets up is already in place during the
        // activity's creation.
        Board.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("fileType", "pdf").putExtra("fileId", "f1");
        // setup() takes the activity through create, start and resume, so the WebView has already
        // been asked to load a page when each test starts.
        activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        web = activity.findViewById(R.id.webview);
    }

    @Test
    public void pageOpensTheFileAndAnswersItsScript() {
        ShadowWebView shadow = shadowOf(web);
        // The query value after t= is matched as any run of digits because it differs between
        // launches. The fragment tv/pdf/f1 is built from the two extras.
        assertTrue(shadow.getLastLoadedUrl().matches("https://tvboard\\.example/tv/index\\.html\\?t=\\d+#tv/pdf/f1"));
        // The activity itself serves page script under the name "android", so token() and device()
        // below are what the page calls.
        assertSame(activity, shadow.getJavascriptInterface("android"));
        // token() must return the static field's value at call time, not a value captured when the
        // activity started.
        HttpHelper.token = "group-token";
        assertEquals("group-token", activity.token());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "tv-1");
        assertEquals("tv-1", activity.device());

        activity.findViewById(R.id.btnReload).performClick();
        assertEquals(1, shadow.getReloadInvocations());
    }

    @Test
    public void failedLoadShowsTheErrorPageAndToast() {
        // Error code -2 is WebViewClient's host lookup failure. The test expects both the error
        // page, given through loadData, and the toast to carry "code : description".
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "https://tvboard.example/");
        assertTrue(shadowOf(web).getLastLoadData().data.contains(">-2 : net::ERR_NAME_NOT_RESOLVED</h1>"));
        assertEquals("错误:-2 : net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyTheBoardsPagesLoadBesideTheScriptInterface() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // False leaves the load to the WebView, so only https pages on the board's host stay in
        // it. Another host, or plain http on the same host, is taken away from the view.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://tvboard.example/tv/index.html#tv/pdf/f3"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://elsewhere.example/"));
        assertTrue(client.shouldOverrideUrlLoading(web, "http://tvboard.example/"));
    }

    @Test
    public void pageStartedTwiceLeavesNoWaitingDialogAfterTheLoad() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, "https://tvboard.example/a", null);
        client.onPageStarted(web, "https://tvboard.example/b", null);
        client.onPageFinished(web, "https://tvboard.example/b");
        // getShownDialogs lists every dialog shown so far, so a waiting dialog from either start
        // that is not dismissed fails here. If none was ever shown, the loop checks nothing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }
}
