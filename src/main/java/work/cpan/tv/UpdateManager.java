/*
 * Checks a server for a newer build of this app and, when one exists, takes the user through
 * downloading and installing it. checkIfNeedUpdate stores the server's version details in fields
 * that showUpdateDialog and install later read, so the dialog only makes sense after that check
 * has reported true. Accepting the dialog opens a progress dialog and starts a worker thread
 * running downloadApk. That thread streams the package to a fixed file and reports progress,
 * completion or failure as messages to the handler. On completion the handler calls install, which
 * reports the upgrade to the server, checks the file's package name and signature against the
 * running app, then launches the system installer and ends this process.
 */
package work.cpan.tv;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * 版本管理
 */
public class UpdateManager {
    /* 下载中 */
    private static final int APK_DOWN_CHANGE = 3;
    /* 下载结束 */
    private static final int APK_DOWN_OK = 2;
    /* 下载出错 */
    private static final int APK_DOWN_ERROR = 4;
    /**
     * Host activity for toasts, dialogs, package lookups and starting the installer; it is held
     * for this object's whole life.
     */
    private Activity activity = null;

    /**
     * Created in showDownloadDialog and read by the handler; it stays null until a download
     * starts, which is why each handler branch checks it first.
     */
    private ProgressDialog progress = null;

    /**
     * Single-method result callback; here it hands back whether an update is available.
     */
    public interface Callback<T> {
        void action(T data);
    }

    public UpdateManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Set only when the check's response says an update is needed. showUpdateDialog formats
     * createTime and versionName, and install sends versionCode, so all of these depend on a prior
     * true result.
     */
    private long versionCode;
    private String versionName;
    private String versionDescription;
    private String downloadUrl;
    private boolean isMandatory;
    private Date createTime;

    /**
     * Sends the current version code as a query parameter and copies the update details into the
     * fields before calling back with true. A failed request shows a toast and calls back with
     * false, so callers treat a network error the same as having no update.
     */
    public void checkIfNeedUpdate(final Callback<Boolean> callback) {
        new HttpHelper().get("https://api.tvboard.example/tv/v1/upgrade-check?version=" + getCurrentVersionCode(), new HttpHelper.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                if (data.getBoolean("needUpdate")) {
                    versionCode = data.getLong("versionCode");
                    versionName = data.getString("versionName");
                    versionDescription = data.getString("description");
                    downloadUrl = data.getString("downloadUrl");
                    isMandatory = data.getBoolean("isMandatory");
                    createTime = data.getDate("createTime");
                    callback.action(true);
                } else {
                    callback.action(false);
                }
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(activity, "更新检测失败", Toast.LENGTH_SHORT).show();
                callback.action(false);
            }
        });
    }

    /**
     * 处理下载进度、完成与出错消息
     */
    final Handler handler = new Handler() {
        // The Handler was built with no Looper argument, so these messages run on the thread that
        // created this UpdateManager. That lets the worker thread in downloadApk drive the
        // progress dialog and start install without touching views itself.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 下载完成，点击安装
                case APK_DOWN_OK:
                    if (progress != null) {
                        progress.dismiss();
                    }
                    install();
                    break;
                // arg1 carries the percentage computed in downloadApk.
                case APK_DOWN_CHANGE:
                    if (progress != null) {
                        progress.setProgress(msg.arg1);
                    }
                    break;
                // After the toast this branch falls into default, which only breaks.
                case APK_DOWN_ERROR:
                    if (progress != null) {
                        progress.dismiss();
                    }
                    Toast.makeText(activity, "下载更新文件失败", Toast.LENGTH_SHORT).show();
                default:
                    break;
            }
        }
    };

    /**
     * App-specific external files directory; downloadApk writes and install reads the same file
     * name inside it.
     */
    public static String getDownloadPath() {
        Log.d("TVBOARD", "download file path : " + Const.ApplicationContext.getExternalFilesDir(null).getAbsolutePath());
        return Const.ApplicationContext.getExternalFilesDir(null).getAbsolutePath();
    }

    /**
     * Runs on the worker thread started by showDownloadDialog and never touches views; every
     * outcome is reported through handler messages. It returns the number of bytes written, which
     * on failure is the count reached before the error.
     */
    private int downloadApk() {
        URL url = null;
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        int downloadLength = 0;
        try {
            url = new URL(this.downloadUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10000);// 这个是网络延迟的时间
            urlConnection.setReadTimeout(10000);// 这个是下载的时间
            int totalLength = urlConnection.getContentLength();
            // Only a 404 is rejected here; other error codes make getInputStream throw an
            // IOException, which reaches the same catch.
            if (urlConnection.getResponseCode() == 404) {
                throw new Exception("fail!");
            }

            // A fixed name lets install find the file without it being passed along.
            File downloadFile = new File(getDownloadPath(), "tvboard-kanban.apk");

            inputStream = urlConnection.getInputStream();
            outputStream = new FileOutputStream(downloadFile, false);// 已存在的文件会被覆盖

            byte buffer[] = new byte[1024];
            int readsize = 0;
            while ((readsize = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, readsize);
                downloadLength += readsize;// 告诉下载了多少

                Message message = new Message();
                message.what = APK_DOWN_CHANGE;
                // The 100L makes the product a long, because at 30,000,000 bytes an int product of
                // 3,000,000,000 would overflow. For a 2,000,000-byte file, 500,000 bytes read
                // gives 500,000 * 100 / 2,000,000 = 25.
                message.arg1 = (int) (downloadLength * 100L / totalLength);
                this.handler.sendMessage(message);
            }
            // The streams are closed before the OK message, so the file is complete when install
            // reads it.
            inputStream.close();
            outputStream.close();

            Message message = new Message();
            message.what = APK_DOWN_OK;
            this.handler.sendMessage(message);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("TVBOARD", ex.getMessage(), ex);

            Message message = new Message();
            message.what = APK_DOWN_ERROR;
            this.handler.sendMessage(message);
        } finally {
            // Disconnects on every path, and also closes the streams when the download fails part way.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ignored) {
            }
        }
        return downloadLength;
    }

    /**
     * 获取当前客户端版本信息
     */
    private int getCurrentVersionCode() {
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return 10000; // 找不到则返回 10000
    }

    /**
     * 获取当前客户端版本信息
     */
    private String getCurrentVersionName() {
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return ""; // 找不到则返回 空
    }

    /**
     * 安装应用
     */
    private void install() {
        // Reports the new version code to the server first; the install itself runs in onFinish,
        // while onSuccess does nothing.
        new HttpHelper().get("https://api.tvboard.example/tv/v1/upgrade-log?version=" + this.versionCode, new HttpHelper.Callback<Void>() {
            @Override
            public void onFinish() {
                // Moves to the UI thread for the toast and startActivity.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        File apkfile = new File(getDownloadPath(), "tvboard-kanban.apk");
                        // If the downloaded file is gone there is nothing to install, and the
                        // method returns without telling the user.
                        if (!apkfile.exists()) {
                            return;
                        }
                        // A package that fails the check is deleted so it can't be installed from
                        // this path later, and the user sees the same message as for a failed
                        // download.
                        if (!hasCurrentAppSignature(apkfile)) {
                            apkfile.delete();
                            Toast.makeText(activity, "下载更新文件失败", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
                        activity.startActivity(intent);
                        // Ends this app's process right after handing the file to the installer.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
            }

            @Override
            public void onSuccess(Void data) {

            }
        });
    }

    /**
     * 校验安装包的包名与签名是否与当前客户端一致
     */
    private boolean hasCurrentAppSignature(File apkfile) {
        // Returns true only when the archive parses, carries at least one signature, has the same
        // package name as this app, and its signature array equals the installed app's element by
        // element in the same order. An archive for another package returns false before any
        // signature is compared, and a lookup failure also gives false.
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !activity.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo current = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            return current.signatures != null && Arrays.equals(current.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Reads the fields set by a true checkIfNeedUpdate, so it should be called only after that
     * result.
     */
    public void showUpdateDialog() {

        if (activity.isFinishing()) {
            return;
        }
        // Returns without showing anything when no download directory is available.
        if (UpdateManager.getDownloadPath() == null) {
            return;
        }
        // The theme wrapper gives the dialog its dark style; DialogUtils.fixTheme is called only
        // after show.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DarkDialogTheme));
        builder.setTitle("发现新版本");
        builder.setMessage("当前版本：" + getCurrentVersionName() + "\n更新版本：" + this.versionName + "\n发布日期：" + new SimpleDateFormat("yyyy年MM月dd日").format(this.createTime) + "\n" + this.versionDescription);
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 显示下载对话框
                showDownloadDialog();
                dialog.dismiss();
            }
        });
        // For a mandatory update the negative button reads "退出" and finishes the activity, so the
        // user can't keep using the old version from this screen.
        builder.setNegativeButton(isMandatory ? "退出" : "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (UpdateManager.this.isMandatory) {
                    activity.finish();
                }
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        DialogUtils.fixTheme(dialog);
    }

    /**
     * 显示下载对话框
     */
    private void showDownloadDialog() {

        // Skips when the activity is finishing, so no dialog is attached to a closing window.
        if (activity.isFinishing()) {
            return;
        }
        // progress is assigned before the thread starts, so the handler's first progress message
        // finds it.
        progress = new ProgressDialog(activity);
        progress.setTitle("正在下载...");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setProgress(0);
        progress.setCanceledOnTouchOutside(false);
        progress.show();
        // The download runs on its own thread because Android forbids network I/O on the main
        // thread.
        new Thread(new Runnable() {
            public void run() {
                downloadApk();
            }
        }).start();
    }
}
