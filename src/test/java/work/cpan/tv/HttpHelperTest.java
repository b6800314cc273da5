/*
 * Tests HttpHelper's callbacks, ImageLoader's per-URL download sharing and DialogUtils against a
 * local HttpServer whose status and body each test sets before making a request. The server logs
 * every request as its path and body, so tests can count requests and check form bodies. Recorder
 * notes which callbacks ran, and get() issues a GET and runs the main looper until onFinish.
 * Board.start runs first to clear the token and preferences left by earlier tests.
 */
package work.cpan.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics make the PNG decode into a real bitmap, so its 30 px width can be checked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HttpHelperTest {

    /** A plain local server whose answer each test sets; it keeps every request it gets. */
    private HttpServer server;
    /**
     * Read by the server's handler thread on each request, so answer or answerImage must run
     * before any request.
     */
    private int status;
    private byte[] body;
    /**
     * Each entry is the path, a space and the raw body, for example "/form password=x&phone=2".
     */
    private final List<String> requests = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Board.start();
        // Port 0 lets the system pick a free port; url() reads back the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The length is fixed from body, so body must be set before the first request or the
            // handler fails.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the port at once; the failure test also stops it early to
        // get a refused connection.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void answer(int status, String body) {
        this.status = status;
        this.body = body.getBytes(StandardCharsets.UTF_8);
    }

    /** Answers with a 30x20 PNG. */
    private void answerImage() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A new BufferedImage is all black, which is enough for a 30x20 image to decode.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        status = 200;
        body = png.toByteArray();
    }

    /**
     * Each use is an anonymous subclass such as new Recorder<String>() { }, which records its type
     * argument in the class's generic superclass where reflection can read it; the first test
     * checks that payloads arrive as that type.
     */
    abstract static class Recorder<T> extends HttpHelper.Callback<T> {
        Object payload;
        String failure;
        boolean finished;

        @Override
        public void onSuccess(T payload) {
            // A null payload is stored as "nothing", so a success with no payload can be told
            // apart from no success at all, where payload stays null.
            this.payload = payload == null ? "nothing" : payload;
        }

        @Override
        public void onFailure(String detail) {
            failure = detail;
            // Calling super keeps the default failure handling, whose truncated toast is checked
            // further down.
            super.onFailure(detail);
        }

        @Override
        public void onFinish() {
            finished = true;
        }
    }

    private <T> Recorder<T> get(Recorder<T> callback) throws Exception {
        new HttpHelper().get(url("/call"), callback);
        // The wait is on finished rather than on payload because failures and unanswered calls
        // also end in onFinish.
        Board.await(() -> callback.finished);
        return callback;
    }

    @Test
    public void payloadsDecodeToTheCallbacksType() throws Exception {
        answer(200, "{\"success\":true,\"payload\":\"text\"}");
        assertEquals("text", get(new Recorder<String>() { }).payload);
        answer(200, "{\"success\":true,\"payload\":{\"name\":\"x\"}}");
        assertEquals("x", ((JSONObject) get(new Recorder<JSONObject>() { }).payload).getString("name"));
        answer(200, "{\"success\":true,\"payload\":[1,2]}");
        assertEquals(2, ((JSONArray) get(new Recorder<JSONArray>() { }).payload).size());
        answer(200, "no envelope");
        // A body with no envelope still succeeds, with a null payload, for a Void callback.
        assertEquals("nothing", get(new Recorder<Void>() { }).payload);

        // The repeated key keeps its later value, so three pairs give two entries with phone
        // mapped to "2".
        Map<String, String> params = HttpHelper.createParams("phone", "1", "password", "x", "phone", "2");
        assertEquals(2, params.size());
        Recorder<String> posted = new Recorder<String>() { };
        answer(200, "{\"success\":true,\"payload\":\"ok\"}");
        new HttpHelper().post(url("/form"), params, posted);
        Board.await(() -> posted.finished);
        assertEquals("ok", posted.payload);
        // Either order is accepted because the map does not fix the order of the form fields.
        assertTrue(requests.get(requests.size() - 1).matches("/form (phone=2&password=x|password=x&phone=2)"));
    }

    @Test
    public void failuresReachOnFailureThenOnFinish() throws Exception {
        answer(200, "{\"success\":false,\"errorCode\":\"E1\",\"message\":\"refused\"}");
        // A refused envelope is reported as the errorCode in brackets followed by the message.
        assertEquals("[E1] refused", get(new Recorder<JSONObject>() { }).failure);
        answer(201, "{\"success\":true,\"payload\":\"x\"}");
        // Any status other than 200 fails, even with a successful envelope, and the report carries
        // the status and the raw body.
        assertEquals("接口调用失败 [201] {\"success\":true,\"payload\":\"x\"}", get(new Recorder<String>() { }).failure);
        answer(500, "unavailable");
        assertEquals("接口调用失败 [500] unavailable", get(new Recorder<String>() { }).failure);
        // The default failure shows the first 20 characters in a toast.
        assertEquals("接口调用失败 [500] unavail...", ShadowToast.getTextOfLatestToast());
        answer(200, "{not json");
        // Malformed JSON is reported as a failure and no payload is delivered.
        Recorder<String> malformed = get(new Recorder<String>() { });
        assertNull(malformed.payload);
        assertNotNull(malformed.failure);

        // No answer at all reports no failure, only the finish.
        server.stop(0);
        // With the server stopped the connection is refused; neither payload nor failure is set,
        // yet get() returns because onFinish still runs.
        Recorder<String> unanswered = get(new Recorder<String>() { });
        assertNull(unanswered.failure);
        assertNull(unanswered.payload);
    }

    @Test
    public void imageLoaderDownloadsEachUrlOnce() throws Exception {
        answerImage();
        List<Bitmap> got = new ArrayList<>();
        ImageLoader.download(url("/image.png"), got::add);
        // The second request comes before the first is answered, yet both callbacks get the same
        // Bitmap and only one request is made.
        ImageLoader.download(url("/image.png"), got::add);
        Board.await(() -> got.size() == 2);
        assertEquals(30, got.get(0).getWidth());
        assertSame(got.get(0), got.get(1));
        ImageLoader.download(url("/image.png"), got::add);
        // No wait is needed here: a URL already loaded hands back its cached bitmap during the
        // call itself.
        assertSame(got.get(0), got.get(2));
        assertEquals(1, requests.size());
    }

    @Test
    public void imageLoaderDownloadsAgainAfterAFailure() throws Exception {
        answer(500, "down");
        List<Bitmap> got = new ArrayList<>();
        ImageLoader.download(url("/image.png"), got::add);
        // The default failure toast shows that the first download finished with a failure.
        Board.await(() -> "接口调用失败 [500] down".equals(ShadowToast.getTextOfLatestToast()));
        answerImage();
        // Asked until the failed download has finished; then a request downloads anew.
        Board.await(() -> {
            if (got.isEmpty()) {
                // A call made while the failed download is still in flight may join it and get
                // nothing. Calling again on each pass until a bitmap arrives starts a new download
                // once the failed one is over, and joining calls keep the total at two requests.
                ImageLoader.download(url("/image.png"), got::add);
            }
            return !got.isEmpty();
        });
        assertEquals(2, requests.size());
    }

    @Test
    public void dialogUtilsAlertAndFixTheme() {
        Activity activity = Robolectric.setupActivity(LoginActivity.class);
        DialogUtils.alert(activity, "标题", "内容");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("内容", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The theme call sets the positive button to 36 dp, converted to pixels with the screen
        // density.
        DialogUtils.fixTheme(dialog);
        assertEquals(ScreenUtils.dp2px(activity, 36), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getLayoutParams().height);

        activity.finish();
        // Once the activity is finishing, alert shows nothing, so the latest dialog is still the
        // earlier one.
        DialogUtils.alert(activity, "标题", "不显示");
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
