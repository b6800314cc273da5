/*
 * Shows the signed-in group's home screen: the group name, the logo and three file lists
 * (shortcuts, files shared to the board, and support files). A single GET to the main endpoint
 * returns all four parts, and load applies them on the UI thread. Each list is cleared before it
 * is refilled, so reload can reuse the same path. Start-up also checks for an app update, and Back
 * asks for confirmation before finishing.
 */
package work.cpan.tv;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;

public class MainActivity extends AppCompatActivity
{
    private TextView txtGroupName;
    private ImageView imgGroupLogo;
    private LinearLayout container;

    /**
     * Created once in onCreate in the order shortcuts, shared files, support files, which is also
     * their order in the container.
     */
    FileGroupComponent groupSharedFiles;
    FileGroupComponent groupShortcuts;
    FileGroupComponent groupSupportFiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.hide();
        }

        txtGroupName = findViewById(R.id.txtGroupName);
        imgGroupLogo = findViewById(R.id.imgLogo);

        container = findViewById(R.id.container);

        //region - 快捷方式
        this.groupShortcuts = new FileGroupComponent(this);
        groupShortcuts.setTitle("快捷方式：");

        container.addView(groupShortcuts);
        //endregion


        //region - 分享至看板的文件
        this.groupSharedFiles = new FileGroupComponent(this);
        groupSharedFiles.setTitle("分享至看板的文件：");

        container.addView(groupSharedFiles);
        //endregion

        //region - 支持与帮助
        this.groupSupportFiles = new FileGroupComponent(this);
        groupSupportFiles.setTitle("支持与帮助：");

        container.addView(groupSupportFiles);
        //endregion


        fetchFromServer();

        // Runs alongside the main fetch; neither waits for the other.
        checkAppUpdate();
    }

    /**
     * The toast appears as soon as the request is sent, before any response arrives.
     */
    public void reload() {
        fetchFromServer();
        Toast.makeText(MainActivity.this, "刷新成功", Toast.LENGTH_SHORT).show();
    }

    private void checkAppUpdate() {
        final UpdateManager manager = new UpdateManager(MainActivity.this);
        // 检查软件更新
        manager.checkIfNeedUpdate(new UpdateManager.Callback<Boolean>() {
            @Override
            public void action(Boolean hasUpdate) {
                // The update dialog is shown only when the check reports true.
                if (hasUpdate) {
                    // 如果有版本更新
                    manager.showUpdateDialog();
                }
            }
        });
    }

    private void fetchFromServer() {
        // 调用服务端执行
        HttpHelper client = new HttpHelper();
        // Only onSuccess is overridden, so a failure shows the default toast and leaves the
        // current content in place.
        client.get("https://api.board.example/tv/v1/main", new HttpHelper.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject payload) {
                load(payload);
            }
        });
    }

    /**
     * 将载荷中的数据，分别绑定到视图中的各个模块上
     *
     * @param payload
     */
    private void load(final JSONObject payload) {
        // View changes are posted to the UI thread before any views are touched.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null payload leaves the screen unchanged.
                if (payload != null) {
                    JSONObject group = payload.getJSONObject("group");
                    JSONArray shortcuts = payload.getJSONArray("shortcuts");
                    JSONArray sharedFiles = payload.getJSONArray("sharedFiles");
                    JSONArray supportFiles = payload.getJSONArray("supportFiles");

                    loadGroupInfo(group);
                    loadShortcuts(shortcuts);
                    loadSharedFiles(sharedFiles);
                    loadSupportFiles(supportFiles);
                }
            }
        });
    }

    /**
     * 加载群信息
     *
     * @param group
     */
    private void loadGroupInfo(final JSONObject group) {
        String name = group.getString("name");
        String logoUrl = group.getString("logoUrl");

        txtGroupName.setText(name);

        // A missing or empty logoUrl hides the logo view instead of leaving an earlier image
        // showing.
        if (logoUrl != null && logoUrl.length() > 0) {
            // 显示logo地址
            imgGroupLogo.setVisibility(View.VISIBLE);
            // Glide loads the logo at 160 by 80 and scales it to fit inside that box.
            Glide.with(this).load(logoUrl).override(160, 80).fitCenter().into(imgGroupLogo);
        } else {
            imgGroupLogo.setVisibility(View.GONE);
        }
    }

    /**
     * 加载快捷方式
     *
     * @param shortcuts
     */
    private void loadShortcuts(final JSONArray shortcuts) {
        // Clearing first makes reload replace the buttons rather than append to them.
        groupShortcuts.clear();

        for (int i = 0; i < shortcuts.size(); i++) {
            JSONObject shortcut = shortcuts.getJSONObject(i);
            String name = shortcut.getString("name");
            // An empty display name falls back to the file name.
            if (name == null || name.length() == 0) {
                name = shortcut.getString("fileName");
            }

            String fileId = shortcut.getString("fileId");
            String fileType = shortcut.getString("fileType");

            String icon = null;
            if (fileType != null && fileType.length() != 0) {
                // The icon comes from the file type: "pdf" gives .../square-o/pdf.svg, and a
                // missing type gives a null icon.
                icon = "https://board.example/pan/icons/square-o/" + fileType + ".svg";
            }
            groupShortcuts.addButton(fileId, fileType, name, icon);
        }
    }

    /**
     * 加载分享的群文件
     * @param files
     */
    private void loadSharedFiles(final JSONArray files) {
        groupSharedFiles.clear();

        for (int i = 0; i < files.size(); i++) {
            JSONObject file = files.getJSONObject(i);

            String fileName = file.getString("fileName");
            String fileId = file.getString("fileId");
            String fileType = file.getString("fileType");

            String icon = null;
            if (fileType != null && fileType.length() != 0) {
                icon = "https://board.example/pan/icons/square-o/" + fileType + ".svg";
            }

            // Shared files are always labelled with their fileName.
            groupSharedFiles.addButton(fileId, fileType, fileName, icon);
        }
    }

    /**
     * 加载支持与帮助文件
     * @param files
     */
    private void loadSupportFiles(final JSONArray files) {
        groupSupportFiles.clear();

        for (int i = 0; i < files.size(); i++) {
            JSONObject file = files.getJSONObject(i);
            String name = file.getString("name");
            String fileId = file.getString("fileId");
            String fileType = file.getString("fileType");
            String imageUrl = file.getString("imageUrl");

            // Support files use the server's imageUrl as the icon directly, with no icon derived
            // from the type.
            groupSupportFiles.addButton(fileId, fileType, name, imageUrl);
        }

    }


    @Override
    public void onBackPressed() {
        // A null listener on the negative button means Cancel only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.DarkDialogTheme))
                .setTitle("确认退出吗？")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton("取消", null);
        AlertDialog dialog = builder.create();
        dialog.show();

        DialogUtils.fixTheme(dialog);
        // Focus goes to the confirm button, so a single select press confirms the exit.
        Button buttonPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        buttonPositive.requestFocus();
    }

}
