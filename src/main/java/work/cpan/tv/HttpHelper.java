/*
 * Wraps the loopj async HTTP client so that every request carries the shared bearer token and the
 * Device header, and decodes the reply into the type that the caller's Callback names. post and
 * get each build a fresh client through createAsyncHttpClient. They then route the library's
 * success and failure events to handleOnSuccess and handleOnFailure, and finally to the callback's
 * onFinish. JSON replies are expected as an envelope with success, payload, errorCode and message.
 * The default failure handling logs the message and shows a short toast.
 */
package work.cpan.tv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class HttpHelper {
    /**
     * Static, so every HttpHelper instance shares it. Each new client reads it when the client is
     * built, so a token set while a request is in flight only affects later requests.
     */
    public static String token;
    /**
     * Sent as the Device header on every request. LoginActivity fills it with the build
     * fingerprint before its first request.
     */
    public static String device;

    /**
     * Reads the arguments as key, value pairs: ("phone","x","password","y") gives {phone=x,
     * password=y}. An odd count makes param[i + 1] run past the end and throw, and a repeated key
     * keeps its last value.
     */
    public static Map<String, String> createParams(String... param) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < param.length; i += 2) {
            params.put(param[i], param[i + 1]);
        }
        return params;
    }

    public void post(String url, Map<String, String> map, Callback callback) {
        RequestParams params = new RequestParams();
        for (Map.Entry<String, String> kv : map.entrySet()) {
            params.put(kv.getKey(), kv.getValue());
        }

        AsyncHttpClient client = createAsyncHttpClient();

        Log.d("CPAN", "http post : " + url);

        // handleOnSuccess and handleOnFailure both return at once for a null callback, and
        // onFinish checks for null itself, so a null callback gets nothing.
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                handleOnSuccess(statusCode, headers, bytes, callback);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                handleOnFailure(statusCode, headers, bytes, throwable, callback);
            }


            @Override
            public void onFinish() {
                if (callback != null) {
                    callback.onFinish();
                }
            }
        });

    }

    public void get(String url, Callback callback) {
        AsyncHttpClient client = createAsyncHttpClient();

        Log.d("CPAN", "http get : " + url);

        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                if (callback != null) {
                    handleOnSuccess(statusCode, headers, bytes, callback);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                if (callback != null) {
                    handleOnFailure(statusCode, headers, bytes, throwable, callback);
                }
            }

            @Override
            public void onFinish() {
                if (callback != null) {
                    callback.onFinish();
                }
            }
        });

    }

    public void get(String url) {
        get(url, null);
    }


    private AsyncHttpClient createAsyncHttpClient() {
        AsyncHttpClient client = new AsyncHttpClient();
        // Allows one retry with a 5000 ms timeout.
        client.setMaxRetriesAndTimeout(1, 5000);

        // A null or empty token sends no Authorization header at all.
        if (token != null && token.length() > 0) {
            client.setBearerAuth(token);
        }

        client.addHeader("Device", device);
        return client;
    }

    private void handleOnSuccess(int statusCode, Header[] headers, byte[] bytes, Callback callback) {
        if (callback == null) {
            return;
        }

        try
        {
            // The callback's type argument picks the decoding: Void ignores the body, Bitmap
            // decodes the raw bytes, and every other type is read as the JSON envelope.
            if (callback.clazz.equals(Void.class)) {
                callback.onSuccess(null);
            } else if (callback.clazz.equals(Bitmap.class)) {
                callback.onSuccess(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            } else {
                String json = new String(bytes, "utf-8");
                Log.d("CPAN", "http response : " + json);
                // A reply that the library counts as a success but whose status is not exactly
                // 200, such as 204, is reported as a failure carrying the status and the body.
                if (statusCode != 200) {
                    String err = "接口调用失败 [" + statusCode + "] " + new String(bytes, "utf-8");
                    callback.onFailure(err);
                } else {
                    JSONObject obj = JSON.parseObject(json);
                    if (obj.getBoolean("success")) {
                        // 有效载荷为字符串
                        if (callback.clazz.equals(String.class)) {
                            callback.onSuccess(obj.getString("payload"));
                        }
                        // 有效载荷为json对象
                        else if (callback.clazz.equals(JSONObject.class)) {
                            callback.onSuccess(obj.getJSONObject("payload"));
                        }
                        // 有效载荷为json数组
                        else if (callback.clazz.equals(JSONArray.class)) {
                            callback.onSuccess(obj.getJSONArray("payload"));
                        }
                    } else {
                        // For example, errorCode 1001 with message "bad" becomes "[1001] bad".
                        String err = "[" + obj.getString("errorCode") + "] " + obj.getString("message");
                        callback.onFailure(err);
                    }
                }
            }
        } catch (Exception e) {
            // Any decoding error lands here, and so does an exception thrown from the callback's
            // own onSuccess; both are reported through onFailure.
            Log.e("CPAN", "handle response error", e);
            callback.onFailure(e.getMessage());
        }
    }

    private void handleOnFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable, Callback callback) {
        if (callback == null) {
            return;
        }

        // Status 0 skips onFailure, so no toast appears, but the handler's onFinish still runs
        // afterwards.
        if (statusCode == 0) {
            // 没有收到响应（通常是断网）
            return;
        }

        try {
            callback.onFailure("接口调用失败 [" + statusCode + "] " + new String(bytes, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            callback.onFailure("error : decode error");
        }
    }

    /**
     * Subclasses must fix T to a concrete class, because the constructor reads that class to
     * decide how handleOnSuccess decodes the body.
     */
    abstract public static class Callback<T> {

        private Class<T> clazz;

        public Callback() {
            // For new Callback<JSONObject>() { ... } the generic superclass is
            // Callback<JSONObject>, so clazz becomes JSONObject.class. A subclass that leaves T
            // generic fails this cast during construction.
            Type superclass = getClass().getGenericSuperclass();
            this.clazz = (Class<T>) ((ParameterizedType) superclass).getActualTypeArguments()[0];
        }

        abstract public void onSuccess(T payload);

        /**
         * Logs the full text but toasts at most 20 characters: a 25-character message shows its
         * first 20 characters plus "...". The toast relies on Const.ApplicationContext, which
         * LoginActivity sets in onCreate.
         */
        public void onFailure(String detail) {
            String message = detail == null ? "错误!!!" : detail;
            Log.e("CPAN", message);
            // 弹出通知
            if (message.length() > 20) {
                message = message.substring(0, 20) + "...";
            }
            Toast.makeText(Const.ApplicationContext, message, Toast.LENGTH_SHORT).show();
        }

        /**
         * Called after both success and failure. The default does nothing.
         */
        public void onFinish() {

        }
    }
}
