/*
 * Runs the sign-in screen. It restores the saved username and token, silently tries to refresh a
 * stored token, and otherwise signs in with a phone number and password. A password login returns
 * a temporary token and the user's groups. With one group the login is granted directly; with
 * several the user picks one from a dialog. The group login returns the final token. The shared
 * state is the static HttpHelper.token and HttpHelper.device plus the preference keys "token" and
 * "username". Each successful path stores the token, opens MainActivity and finishes this
 * activity.
 */
package work.cpan.tv;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class LoginActivity extends AppCompatActivity {
    private EditText txtUserName;
    private EditText txtPassword;
    private Button btnLogin;
    private LinearLayout linearLayoutVideos;

    /**
     * Set from loginByUser's response and read by grantGroupLogin, so a group grant only works
     * after a password login in this activity instance.
     */
    private String userTempToken = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.hide();
        }

        // 上下文
        Const.ApplicationContext = getApplicationContext();

        txtUserName = findViewById(R.id.txtUserName);
        txtPassword = findViewById(R.id.txtPassword);
        btnLogin = findViewById(R.id.btnLogin);
        linearLayoutVideos = findViewById(R.id.lvVideo);

        // On narrow screens under 400 dp, such as a 360 dp wide phone, the QR panel and the video
        // list are hidden and the padding is removed, leaving only the login form.
        Point size = ScreenUtils.screenSize(this);
        int dp = ScreenUtils.px2dp(this, size.x);
        if (dp < 400) {
            LinearLayout qrPanel = findViewById(R.id.qrPanel);
            qrPanel.setVisibility(View.GONE);
            linearLayoutVideos.setVisibility(View.GONE);
            LinearLayout loginPanel = findViewById(R.id.loginPanel);
            loginPanel.setPadding(0,0,0,0);
        }

        btnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String userName = txtUserName.getText().toString();
                String password = txtPassword.getText().toString();

                loginByUser(userName, password);
            }
        });

        txtPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on the password field only moves focus to the login button; the login
                // itself starts when the button is pressed.
                if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    btnLogin.requestFocus();
                    return true;
                }
                return false;
            }
        });

        // Set before any request is made here; Const.ApplicationContext, assigned above, is
        // likewise needed before any default failure toast.
        HttpHelper.device = Build.FINGERPRINT;

        // The order matters. initUserProfile fills the username that tryLogin later saves, and
        // initHttpHelper loads the stored token into HttpHelper.token so the refresh request
        // carries it as the bearer.
        initVideos();
        initUserProfile();
        initHttpHelper();
        tryLogin();
    }

    /**
     * Leaves HttpHelper.token unchanged when no token is saved.
     */
    public void initHttpHelper() {
        SharedPreferences prefs = getSharedPreferences(Const.SharedPreferencesKey, Context.MODE_PRIVATE);
        if (prefs != null) {
            String token = prefs.getString("token", null);
            if (token != null) {
                HttpHelper.token = token;
            }
        }
    }

    private void initUserProfile() {
        SharedPreferences prefs = getSharedPreferences(Const.SharedPreferencesKey, Context.MODE_PRIVATE);
        if (prefs != null) {
            String userName = prefs.getString("username", null);
            if (userName != null) {
                txtUserName.setText(userName);

                // Once the username is prefilled, focus goes straight to the password field.
                txtPassword.requestFocus();
            }
        }
    }


    /**
     * Returns without any request when no token is saved.
     */
    private void tryLogin() {
        SharedPreferences prefs = getSharedPreferences(Const.SharedPreferencesKey, Context.MODE_PRIVATE);
        if (prefs != null) {
            String token = prefs.getString("token", null);
            if (token == null) {
                return;
            }
        } else {
            return;
        }

        HttpHelper client = new HttpHelper();
        // The success payload is a new token string. It replaces both the static token and the
        // stored token, and the user skips the login form.
        client.get("https://api.board.example/tv/v1/refresh-token", new HttpHelper.Callback<String>() {
            @Override
            public void onSuccess(String token) {
                HttpHelper.token = token;

                SharedPreferences prefs = getSharedPreferences(Const.SharedPreferencesKey, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("token", token);
                editor.putString("username", txtUserName.getText().toString());
                // commit writes synchronously, so the token is on disk before this activity
                // finishes.
                editor.commit();

                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }

            // This empty override suppresses the default toast, so a rejected token leaves the
            // user on the form with no message.
            @Override
            public void onFailure(String errorMessage) {
            }
        });
    }


    /**
     * Adds two FileButtonComponents that are only given names here.
     */
    private void initVideos() {
        FileButtonComponent component = new FileButtonComponent(this);
        component.setName("产品介绍");
        linearLayoutVideos.addView(component);

        FileButtonComponent component2 = new FileButtonComponent(this);
        component2.setName("使用手册");
        linearLayoutVideos.addView(component2);
    }

    private void loginByUser(String userName, String password) {
        // Blank or whitespace-only input shows a toast and sends nothing, and the button stays
        // enabled.
        if (userName == null || userName.trim().equals("")) {
            Toast.makeText(getApplicationContext(), "请输入手机号", Toast.LENGTH_LONG).show();
            return;
        }

        if (password == null || password.trim().equals("")) {
            Toast.makeText(getApplicationContext(), "请输入密码", Toast.LENGTH_LONG).show();
            return;
        }

        // 锁定按钮
        btnLogin.setEnabled(false);

        // 调用接口登录
        Map<String, String> params = HttpHelper.createParams("phone", userName, "password", password);
        // The button was disabled above to block repeated submits. It is re-enabled by onFailure
        // or by selectGroupsToLogin. The payload holds "token" and "groups".
        new HttpHelper().post("https://api.board.example/tv/v1/login-and-get-groups", params, new HttpHelper.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject payload) {
                // 获取用户登录令牌
                userTempToken = payload.getString("token");

                // 获取该用户的所有群
                JSONArray groups = payload.getJSONArray("groups");

                selectGroupsToLogin(groups);
            }

            @Override
            public void onFailure(String errorMessage) {
                // super shows the error toast; re-enabling the button is posted to the UI thread.
                super.onFailure(errorMessage);
                runOnUiThread(new Runnable() {
                    public void run() {
                        btnLogin.setEnabled(true);
                    }
                });
            }
        });
    }

    private void selectGroupsToLogin(JSONArray groups) {
        // Posted to the UI thread because it builds dialogs and changes the button.
        runOnUiThread(new Runnable() {
            public void run() {

                // 如果该用户没有群，直接提醒登录失败
                if (groups.size() == 0) {
                    // With zero groups, only an explanatory dialog is shown and no login is
                    // attempted.
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(LoginActivity.this, R.style.DarkDialogTheme));
                    builder.setMessage("您未创建或加入任何群，请使用电脑登录 www.board.example 创建或加入群");
                    builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    DialogUtils.fixTheme(dialog);
                }
                // 如果该用户只有一个群，直接调用群授权登录接口
                else if (groups.size() == 1) {
                    // A single group is granted without asking the user.
                    grantGroupLogin(groups.getJSONObject(0).getString("id"));
                }
                // 如果该用户有多个群，弹出对话框，让其选择要授权的群
                else {
                    String[] items = new String[groups.size()];
                    for (int i = 0; i < groups.size(); i++) {
                        // For groups A and B the items read "1. A" and "2. B". which is the
                        // zero-based index, so picking the second item sends B's id.
                        items[i] = ((i + 1) + ". ") + groups.getJSONObject(i).getString("name");
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(LoginActivity.this, R.style.DarkDialogTheme));
                    builder.setTitle("请选择要授权登陆的群：");
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String groupId = groups.getJSONObject(which).getString("id");
                            grantGroupLogin(groupId);
                            dialog.dismiss();
                        }
                    });
                    // Cancel dismisses the dialog without granting; pressing login again repeats
                    // the password call.
                    builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    DialogUtils.fixTheme(dialog);
                }

                // Runs for all three cases, as soon as any dialog is shown, not after the user
                // chooses.
                btnLogin.setEnabled(true);
            }
        });
    }

    private void grantGroupLogin(String groupId) {
        // Sends the temporary token from loginByUser together with the chosen group id. The
        // success payload is the final token.
        Map<String, String> params = HttpHelper.createParams("token", userTempToken, "groupId", groupId);
        new HttpHelper().post("https://api.board.example/tv/v1/group-login", params, new HttpHelper.Callback<String>() {
            @Override
            public void onSuccess(String payload) {
                loginSuccess(payload);
            }

            @Override
            public void onFailure(String errorMessage) {
                super.onFailure(errorMessage);
                // Re-enables the button directly inside the callback.
                btnLogin.setEnabled(true);
            }
        });
    }


    /**
     * Another sign-in path that uses a group number instead of a phone number. It has the same
     * blank checks and button lock, and its payload is the token itself, passed straight to
     * loginSuccess.
     */
    private void loginByTv(String groupNumber, String password) {
        if (groupNumber == null || groupNumber.trim().equals("")) {
            Toast.makeText(getApplicationContext(), "请输入超盘群号", Toast.LENGTH_LONG).show();
            return;
        }

        if (password == null || password.trim().equals("")) {
            Toast.makeText(getApplicationContext(), "请输入密码", Toast.LENGTH_LONG).show();
            return;
        }

        // 锁定按钮
        btnLogin.setEnabled(false);

        // 调用接口登录
        Map<String, String> params = HttpHelper.createParams("groupNumber", groupNumber, "password", password);
        new HttpHelper().post("https://api.board.example/tv/v1/login", params, new HttpHelper.Callback<String>() {
            @Override
            public void onSuccess(String payload) {
                loginSuccess(payload);
            }

            @Override
            public void onFailure(String errorMessage) {
                super.onFailure(errorMessage);
                btnLogin.setEnabled(true);
            }
        });
    }

    /**
     * Stores the token in the static field so every later HttpHelper sends it. It also persists
     * the token and the current username field so the next launch's tryLogin can refresh them.
     * CLEAR_TOP plus finish leaves MainActivity in front.
     */
    private void loginSuccess(final String token) {
        // 调用完成后，解锁按钮
        runOnUiThread(new Runnable() {
            public void run() {
                // 保存令牌和用户名
                HttpHelper.token = token;

                SharedPreferences prefs = getSharedPreferences(Const.SharedPreferencesKey, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("token", token);
                editor.putString("username", txtUserName.getText().toString());
                editor.commit();

                btnLogin.setEnabled(true);

                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

}
