/*
 * A focusable tile showing an icon and a name; a click dispatches on the file type and id set by
 * the caller. System entries run app commands such as relogin or refresh, media extensions fetch a
 * download URL from the server and open it in an external player, and other types open
 * WebActivity. Images load either from a resource or, through Glide, from a URL.
 */
package work.cpan.tv;

import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class FileButtonComponent extends FrameLayout {

    private TextView textView;

    private ImageView imageView;

    /**
     * Compared case-sensitively by handleClick; "_system" and "_local" are special values, others
     * are file extensions.
     */
    private String fileType;

    /**
     * Server file id, or a command name such as SYSTEM_RELOGIN when the type is "_system".
     */
    private String fileId;

    public FileButtonComponent(Context context) {
        this(context, null);
    }

    public FileButtonComponent(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Focusable and clickable so remote or keyboard navigation can reach the tile and trigger
        // its click.
        setFocusable(true);
        setClickable(true);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Attaches the inflated layout to this frame, so the lookups below find the child views.
        View layout = layoutInflater.inflate(R.layout.component_file_button, this, true);

        imageView = layout.findViewById(R.id.buttonImage);
        textView = layout.findViewById(R.id.buttonName);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick();
            }
        });

    }

    public void setName(String n) { textView.setText(n); }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getName() {
        return textView.getText().toString();
    }

    /**
     * An empty or null URL leaves the current image untouched; otherwise Glide caches the original
     * data on disk and scales it to fit a 128 by 128 box.
     */
    public void setImage(String url) {
        if(url==null || url.length()==0) return ;
        RequestBuilder<Drawable> builder = Glide.with(getContext()).load(url);
        builder = builder.diskCacheStrategy(DiskCacheStrategy.DATA);
        builder = builder.override(128, 128);
        builder = builder.fitCenter();
        builder.into(imageView);
    }

    public void setImage(int resourceId) {
        imageView.setImageResource(resourceId);
    }

    private void handleClick() {
        if("_system".equals(fileType)) {
            runSystemCommand();
        } else if ("_local".equals(fileType)) {
            // Local entries ignore clicks.
            return ;
        } else if ("mp4".equals(fileType) || "flv".equals(fileType) || "avi".equals(fileType) || "mkv".equals(fileType) || "mov".equals(fileType) || "rmvb".equals(fileType) || "rm".equals(fileType) || "3gp".equals(fileType) || "mpg".equals(fileType) || "mpeg".equals(fileType) || "mp3".equals(fileType) || "flac".equals(fileType) || "wav".equals(fileType)) {
            playVideo(fileId);
        } else {
            // Any other type, including null, opens WebActivity with the type and id as extras.
            Intent intent = new Intent(getContext(), WebActivity.class);
            intent.putExtra("fileType", fileType);
            intent.putExtra("fileId", fileId);
            getContext().startActivity(intent);
        }

    }

    /**
     * The response body is used as-is as the media URL; a null body or a failed request shows a
     * toast instead.
     */
    private void playVideo(String id) {
        HttpHelper httpHelper = new HttpHelper();
        String uri= Const.URL+"/tv/v1/download-url?id=" + id;
        HttpHelper.Callback<String> callback = new HttpHelper.Callback<String> () {
            @Override
            public void onSuccess(String body) {
                if(body!=null) {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setDataAndType(Uri.parse(body), "video/*");
                    getContext().startActivity(viewIntent);
                } else {
                    Toast.makeText(getContext(), "获取视频文件错误", Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onFailure(String errorMessage) {
                Toast.makeText(getContext(), "获取视频文件错误!", Toast.LENGTH_LONG).show();
            }
        };
        httpHelper.get(uri, callback);
    }

    /**
     * SYSTEM_RELOGIN asks for confirmation first; SYSTEM_REFRESH requires the context to be a
     * MainActivity; other ids do nothing.
     */
    private void runSystemCommand() {

        if ("SYSTEM_RELOGIN".equals(fileId)) {
            AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.DarkDialogTheme))
                    .setTitle("确认重新登录吗？")
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 重置token，跳转登陆页面
                            SharedPreferences sp = getContext().getSharedPreferences(Const.SharedPreferencesKey, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.remove("token");
                            // commit writes synchronously, so the token is gone before the login
                            // screen starts.
                            editor.commit();
                            Intent intent = new Intent(getContext(), LoginActivity.class);
                            // Clearing the task means back cannot return to the logged-in screens.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            getContext().startActivity(intent);
                        }
                    })
                    .setNegativeButton("取消", null)
                    .create();
            alertDialog.show();
            // Button sizing needs the shown dialog, so it follows show().
            DialogUtils.fixTheme(alertDialog);
            final Button positive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Focusing the confirm button lets a single OK press accept.
            positive.requestFocus();
        } else if ("SYSTEM_REFRESH".equals(fileId)) {
            ((MainActivity)getContext()).reload();
        }


    }

    /**
     * Sends a back key press from a new thread, since Instrumentation's synchronous key injection
     * cannot run on the main thread; any exception is ignored.
     */
    private void simulatePressBackButton() {
        new Thread()
        {
            public void run()
            {
                try
                {
                    Instrumentation inst = new Instrumentation();
                    inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                }
                catch (Exception e)
                {

                }
            }
        }.start();
    }



}
