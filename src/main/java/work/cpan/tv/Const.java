/*
 * Shared constants plus a static application context that deviceId uses to read the device's
 * Android ID.
 */
package work.cpan.tv;

import android.content.Context;
import android.provider.Settings;

public class Const {

    public static final String URL = "https://api.tvfiles.example";

    public static final String SharedPreferencesKey = "work.cpan.tv";

    /**
     * Must be set before deviceId runs.
     */
    public static Context ApplicationContext;

    public static String deviceId() {
        return Settings.Secure.getString(Const.ApplicationContext.getContentResolver(),  Settings.Secure.ANDROID_ID);
    }

}
