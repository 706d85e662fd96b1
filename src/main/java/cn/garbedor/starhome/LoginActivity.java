/*
 * Asks for the hub address and either a long-lived token or a user name with password, and hands
 * them to TokenManager. A token wins when both are filled. Empty fields get a message instead of a
 * request; while a request runs the button is disabled, and its error text is shown under it. On
 * success the main screen opens and this one finishes.
 */
package cn.garbedor.starhome;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 登录：服务器地址 + 长期令牌，或 用户名 + 密码。 */
public class LoginActivity extends Activity {

    private EditText server, token, user, pass;
    private TextView message, submit;

    @Override
    protected void onCreate(Bundle b) {
        MainActivity.applyTheme(this);
        super.onCreate(b);
        Ui.init(this);
        MainActivity.colorBars(this);

        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Palette.bg);
        root.setPadding(Ui.dp(24), Ui.dp(40), Ui.dp(24), Ui.dp(24));
        Ui.padForSystemBars(root);

        root.addView(Ui.text(this, getString(R.string.app_name), 26, Palette.ink, true));
        root.addView(Ui.text(this, "连接你的 Home Assistant", 13, Palette.ink2, false));
        root.addView(Ui.space(this, 24));

        server = field("服务器地址，如 http://192.168.1.2:8123", InputType.TYPE_TEXT_VARIATION_URI);
        server.setText(Prefs.getServer(this));
        root.addView(server, fieldLp());
        token = field("长期访问令牌", InputType.TYPE_TEXT_VARIATION_PASSWORD);
        root.addView(token, fieldLp());
        root.addView(Ui.text(this, "或者用账号登录", 12, Palette.ink3, false));
        root.addView(Ui.space(this, 8));
        user = field("用户名", InputType.TYPE_CLASS_TEXT);
        root.addView(user, fieldLp());
        pass = field("密码", InputType.TYPE_TEXT_VARIATION_PASSWORD);
        root.addView(pass, fieldLp());

        submit = Ui.text(this, "登录", 15, 0xFFFFFFFF, true);
        submit.setGravity(Gravity.CENTER);
        submit.setPadding(0, Ui.dp(13), 0, Ui.dp(13));
        submit.setBackground(Ui.round(Palette.brand, 15));
        submit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { login(); }
        });
        root.addView(submit, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        message = Ui.text(this, "", 12.5f, Palette.danger, false);
        message.setPadding(0, Ui.dp(12), 0, 0);
        root.addView(message);

        setContentView(root);
    }

    private EditText field(String hint, int variation) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setTextSize(14f);
        e.setTextColor(Palette.ink);
        e.setHintTextColor(Palette.ink3);
        e.setSingleLine(true);
        e.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        e.setBackground(Ui.round(Palette.surfaceAlt, 14));
        e.setPadding(Ui.dp(14), Ui.dp(11), Ui.dp(14), Ui.dp(11));
        return e;
    }

    private LinearLayout.LayoutParams fieldLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(10);
        return lp;
    }

    private void login() {
        String s = server.getText().toString().trim();
        String t = token.getText().toString().trim();
        String u = user.getText().toString().trim();
        String p = pass.getText().toString();
        if (s.isEmpty()) { message.setText("请填写服务器地址"); return; }
        if (t.isEmpty() && (u.isEmpty() || p.isEmpty())) {
            message.setText("请填写长期令牌，或用户名和密码");
            return;
        }
        message.setText("");
        submit.setEnabled(false);
        TokenManager.LoginResult cb = new TokenManager.LoginResult() {
            @Override public void success() {
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }
            @Override public void error(String m) {
                submit.setEnabled(true);
                message.setText(m);
            }
        };
        if (!t.isEmpty()) TokenManager.loginWithToken(this, s, t, cb);
        else TokenManager.loginWithPassword(this, s, u, p, cb);
    }
}
