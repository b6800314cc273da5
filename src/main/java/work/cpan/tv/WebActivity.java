/*
 * Shows one board page full screen in a WebView, with the URL built from the fileId and fileType
 * intent extras. Page script can call token() and device() through the "android" interface, and
 * the WebViewClient keeps navigation to https pages on tvboard.example. Each page start raises a
 * waiting dialog that page finish or onDestroy dismisses. A load error replaces the page with an
 * inline error message and a toast.
 */
package work.cpan.tv;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class WebActivity extends AppCompatActivity {

    private WebView mWebView;

    /**
     * Shared by onPageStarted, onPageFinished and onDestroy, and touched only on the UI thread.
     */
    ProgressDialog waitingDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web);

        // Hidden so the page fills the screen.
        ActionBar bar = this.getSupportActionBar();
        if (bar != null) {
            bar.hide();
        }

        // A missing extra is null, and the string concatenation in the URL below turns it into
        // "null".
        String id = this.getIntent().getStringExtra("fileId");
        String type = this.getIntent().getStringExtra("fileType");

        mWebView = findViewById(R.id.webview);

        mWebView.setBackgroundColor(0xFF222222);

        final Button btnReload = findViewById(R.id.btnReload);
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWebView.reload();
            }
        });

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        settings.setAppCacheEnabled(true);
        // getDir("cache") creates or opens a private directory named "app_cache" in the app's data
        // folder.
        String dir = this.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        settings.setAppCachePath(dir);

        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        settings.setDefaultTextEncodingName("utf-8"); //设置字符集编码
        // Only methods marked @JavascriptInterface can be called from page script through
        // window.android.
        mWebView.addJavascriptInterface(this, "android");  // 注入Java对象，参数：injectedName，类名，在JS中直接调用类名即可
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Every console message is logged at error level, whatever its own level.
                Log.e("TVBOARD","webview [" + consoleMessage.messageLevel() + "] " + consoleMessage.message() + "(" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
                return super.onConsoleMessage(consoleMessage);
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {

            // Only the board's own pages load here, since page script can reach the "android"
            // interface and its token.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                return !("https".equals(uri.getScheme()) && "tvboard.example".equals(uri.getHost()));
            }

            // This overrides the WebViewClient method even without the annotation.
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                WebActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (waitingDialog != null) {
                            waitingDialog.hide();
                            waitingDialog.dismiss();
                        }
                    }
                });
            }

            // A page start shows a waiting dialog unless one is already up, and onPageFinished
            // dismisses it.
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                WebActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The isShowing check keeps redirects and reloads from stacking a second
                        // dialog over one that is still open.
                        if (waitingDialog == null || !waitingDialog.isShowing()) {
                            waitingDialog = ProgressDialog.show(WebActivity.this, "", "正在加载...", true);
                        }
                    }
                });
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The error replaces the page with a white heading showing the code and
                // description, readable on the dark background.
                String info = errorCode + " : " + description;
                System.out.println(info);
                final String mimeType = "text/html";
                final String encoding = "utf-8";
                final String html = "<html><body><h1 style='color:white;'>" + info + "</h1></body></html>";
                view.loadData(html, mimeType, encoding);
                Toast.makeText(WebActivity.this, "错误:" + info, Toast.LENGTH_SHORT).show();
            }

        });

        // The timestamp makes each launch's URL unique, so a cached copy keyed by URL isn't
        // reused; the fragment tv/type/id tells the page which file to show.
        mWebView.loadUrl("https://tvboard.example/tv/index.html?t="+System.currentTimeMillis()+"#tv/"+type+"/"+id);
    }

    @JavascriptInterface
    public String token() {
        return HttpHelper.token;
    }

    @JavascriptInterface
    public String device() {
        return Const.deviceId();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismisses a dialog that is still up so it doesn't outlive the activity window.
        if (waitingDialog != null) {
            waitingDialog.hide();
            waitingDialog.dismiss();
        }
    }
}
