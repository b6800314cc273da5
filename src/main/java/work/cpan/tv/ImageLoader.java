package work.cpan.tv;

import android.graphics.Bitmap;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads each URL once. Later requests are served from the cache, or queued behind the download
 * already running. Cache entries are never removed.
 */
public class ImageLoader {


    private static Map<String, List<Callback>> invokes = new ConcurrentHashMap<>();
    private static Map<String, Bitmap> imageCache = new ConcurrentHashMap<>();


    public interface Callback {
        void finish(Bitmap bitmap);
    }

    public static synchronized void download(final String url, Callback callback) {
        if (imageCache.containsKey(url)) {
            callback.finish(imageCache.get(url));
            return;
        }

        // A download for this URL is already running, so this callback waits for its result.
        if (invokes.containsKey(url)) {
            invokes.get(url).add(callback);
            return;
        }

        invokes.put(url, new CopyOnWriteArrayList<Callback>());
        invokes.get(url).add(callback);

        new HttpHelper().get(url, new HttpHelper.Callback<Bitmap>() {
            @Override
            public void onSuccess(final Bitmap bitmap) {
                // Held while the waiting callbacks run, so no request can queue behind them.
                synchronized (ImageLoader.class) {
                    imageCache.put(url, bitmap);

                    if (invokes.containsKey(url)) {
                        List<Callback> callbacks = invokes.get(url);
                        for (Callback cb : callbacks) {
                            cb.finish(bitmap);
                        }
                    }
                }
            }

            // Runs after success or any failure and drops the waiting callbacks, so they run only
            // once; later calls are answered from imageCache, or after a failure download anew.
            @Override
            public void onFinish() {
                synchronized (ImageLoader.class) {
                    invokes.remove(url);
                }
            }
        });
    }
}
