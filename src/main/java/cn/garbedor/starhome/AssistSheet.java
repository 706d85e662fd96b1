/*
 * A bottom-sheet dialog where the user types or speaks one sentence and sees the hub's reply. The
 * send button, the sample chips and speech recognition all feed into ask, which hands the text to
 * bus.assist and shows the answer when the callback arrives. The busy flag allows one request at a
 * time: ask and startListening both return early while it is set, and only the reply callback
 * clears it. The recognizer is kept in a field so that a new session or dismiss can cancel and
 * destroy the previous one.
 */
package cn.garbedor.starhome;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * 「说一句」——把一句大白话交给中枢的会话理解去执行。
 *
 * 手机只负责发话和显示中枢的回话。
 */
public class AssistSheet extends Dialog {

    /**
     * Request code passed with the RECORD_AUDIO permission request.
     */
    private static final int REQ_AUDIO = 23;

    /**
     * Kept apart from the dialog's context because permission checks, toasts and the recognizer
     * all go through it.
     */
    private final Activity activity;
    private final Bus bus;
    /**
     * Recognizer callbacks post through this handler before they touch views.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private EditText input;
    private TextView reply;
    private TextView hint;
    private LinearLayout micBtn;
    private Ui.IconView micIcon;

    /**
     * At most one live instance; releaseRecognizer tears down the old one before a new one is
     * created or the sheet closes.
     */
    private SpeechRecognizer recognizer;
    /**
     * Set when ask sends a request, cleared only when the reply arrives; it blocks a second
     * request and the microphone meanwhile.
     */
    private boolean busy;

    /**
     * Private, so instances are only created through show.
     */
    private AssistSheet(Activity a, Bus b) {
        super(a, R.style.SheetTheme);
        activity = a;
        bus = b;
    }

    public static void show(Activity a, Bus b) {
        // Does nothing for a null or finishing activity, so no dialog is attached to a window that
        // is going away.
        if (a == null || a.isFinishing()) return;
        new AssistSheet(a, b).show();
    }

    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        Activity a = activity;

        LinearLayout root = Ui.column(a);
        root.setPadding(Ui.dp(20), Ui.dp(14), Ui.dp(20), Ui.dp(22));
        root.setBackground(Ui.roundTop(Palette.surface, 26));

        // 小把手
        View grip = new View(a);
        grip.setBackground(Ui.round(Palette.stroke, 100));
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(Ui.dp(38), Ui.dp(4));
        gp.gravity = Gravity.CENTER_HORIZONTAL;
        gp.bottomMargin = Ui.dp(14);
        root.addView(grip, gp);

        LinearLayout head = Ui.row(a);
        TextView title = Ui.text(a, "说一句", 17, Palette.ink, true);
        // Width 0 with weight 1 lets the title take the free space and pushes the close button to
        // the right edge.
        head.addView(title, Ui.lp(0, WRAP_CONTENT, 1));
        Ui.IconView close = new Ui.IconView(a, Ui.IconView.CLOSE, Palette.ink3);
        close.setPadding(Ui.dp(8), Ui.dp(8), Ui.dp(8), Ui.dp(8));
        close.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { dismiss(); } });
        head.addView(close, new LinearLayout.LayoutParams(Ui.dp(32), Ui.dp(32)));
        root.addView(head);

        // Also serves as the status line: ask and the recognizer callbacks overwrite its text.
        hint = Ui.text(a, "说「把主卧灯关了」「客厅有点暗」「床放平」都行，理解交给中枢", 11.5f,
                Palette.ink3, false);
        hint.setLineSpacing(Ui.dp(2), 1.0f);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        hp.topMargin = Ui.dp(6);
        root.addView(hint, hp);

        // 输入行：文字框 + 麦克风 + 发送
        LinearLayout inputRow = Ui.row(a);
        LinearLayout.LayoutParams irp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        irp.topMargin = Ui.dp(14);

        input = new EditText(a);
        input.setHint("例如：把客厅的灯调暗一点");
        input.setHintTextColor(Palette.ink3);
        input.setTextColor(Palette.ink);
        input.setTextSize(13.5f);
        input.setSingleLine(true);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        input.setBackground(Ui.round(Palette.surfaceAlt, 15));
        input.setPadding(Ui.dp(14), Ui.dp(12), Ui.dp(14), Ui.dp(12));
        // Width 0 with weight 1 lets the field fill whatever the fixed 46dp and 58dp buttons
        // leave.
        inputRow.addView(input, Ui.lp(0, WRAP_CONTENT, 1));

        micBtn = new LinearLayout(a);
        micBtn.setGravity(Gravity.CENTER);
        micBtn.setBackground(Ui.round(Palette.brandSoft, 15));
        micIcon = new Ui.IconView(a, Ui.IconView.MIC, Palette.brand);
        micBtn.addView(micIcon, new LinearLayout.LayoutParams(Ui.dp(20), Ui.dp(20)));
        micBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { startListening(); } });
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(Ui.dp(46), Ui.dp(46));
        mp.leftMargin = Ui.dp(8);
        inputRow.addView(micBtn, mp);

        TextView send = Ui.text(a, "发送", 13, 0xFFFFFFFF, true);
        send.setGravity(Gravity.CENTER);
        send.setBackground(Ui.round(Palette.brand, 15));
        // Sends the field's current text; ask trims it and rejects an empty one.
        send.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { ask(input.getText().toString()); } });
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(Ui.dp(58), Ui.dp(46));
        sp.leftMargin = Ui.dp(8);
        inputRow.addView(send, sp);
        root.addView(inputRow, irp);

        // 常用说法快捷条——点了直接问，省得打字
        HorizontalScrollView scroll = new HorizontalScrollView(a);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout chips = Ui.row(a);
        final String[] samples = {"关掉所有灯", "主卧太亮了", "客厅有点暗", "床放平", "空调调到 26 度"};
        for (int i = 0; i < samples.length; i++) {
            // A final per-iteration copy so that each listener captures its own sample.
            final String sample = samples[i];
            TextView c = Ui.text(a, sample, 11.5f, Palette.ink2, false);
            c.setPadding(Ui.dp(11), Ui.dp(7), Ui.dp(11), Ui.dp(7));
            c.setBackground(Ui.round(Palette.surfaceAlt, 100));
            c.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Shows the sample in the field with the cursor at its end before asking; the
                    // field is replaced even when ask then returns because busy is set.
                    input.setText(sample);
                    input.setSelection(sample.length());
                    ask(sample);
                }
            });
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            cp.rightMargin = Ui.dp(7);
            chips.addView(c, cp);
        }
        scroll.addView(chips);
        LinearLayout.LayoutParams scp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        scp.topMargin = Ui.dp(12);
        root.addView(scroll, scp);

        // Hidden until the first reply arrives.
        reply = Ui.text(a, "", 13, Palette.ink, false);
        reply.setLineSpacing(Ui.dp(3), 1.0f);
        reply.setPadding(Ui.dp(14), Ui.dp(12), Ui.dp(14), Ui.dp(12));
        reply.setBackground(Ui.round(Palette.surfaceAlt, 15));
        reply.setVisibility(View.GONE);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rp.topMargin = Ui.dp(12);
        root.addView(reply, rp);

        setContentView(root);
        Window w = getWindow();
        if (w != null) {
            // A transparent window, bottom gravity, full width and wrap-content height leave only
            // the rounded-top root visible as a sheet. ADJUST_RESIZE shrinks the window so the
            // keyboard does not cover the input row.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams wp = w.getAttributes();
            wp.width = WindowManager.LayoutParams.MATCH_PARENT;
            wp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            w.setAttributes(wp);
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    private void ask(String text) {
        if (busy) return;
        // Null counts as empty, and whitespace is trimmed, so "   " only shows the prompt and
        // sends nothing.
        String t = text == null ? "" : text.trim();
        if (t.isEmpty()) { hint.setText("先说一句或者选一个常用说法"); return; }
        busy = true;
        hint.setText("正在理解…");
        // Hides the previous answer while the new one is pending.
        reply.setVisibility(View.GONE);
        bus.assist(t, new Assist.Callback() {
            @Override public void onReply(String r, boolean acted) {
                // A reply arriving after the sheet is dismissed is dropped; busy stays set, but
                // that instance is no longer used.
                if (!isShowing()) return;
                busy = false;
                hint.setText(acted ? "已执行" : "可以再试一次");
                reply.setVisibility(View.VISIBLE);
                reply.setText(r);
                // Any reply without an action, including error and status messages, is shown in
                // Palette.danger.
                reply.setTextColor(acted ? Palette.ink : Palette.danger);
            }
        });
    }

    /** 麦克风：系统语音识别把话变成文字，再走同一条 ask 流程。 */
    private void startListening() {
        // The microphone is ignored while a request is pending.
        if (busy) return;
        // Without the permission it only requests it and returns; the toast asks the user to tap
        // again once permission is granted.
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(
                    new String[]{Manifest.permission.RECORD_AUDIO}, REQ_AUDIO);
            Toast.makeText(activity, "授权麦克风后再点一次话筒", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            Toast.makeText(activity, "这台手机没有可用的语音识别服务，直接打字也一样",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Ends any earlier session before a new one starts.
        releaseRecognizer();
        hint.setText("在听…");
        // Recolors micIcon with Palette.warm while listening; onError and onResults set it back to
        // Palette.brand.
        micIcon.setKind(Ui.IconView.MIC, Palette.warm);

        recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
        recognizer.setRecognitionListener(new RecognitionListener() {
            // The listener interface requires every method; only onError and onResults do
            // anything.
            @Override public void onReadyForSpeech(Bundle p) {}
            @Override public void onBeginningOfSpeech() {}
            @Override public void onRmsChanged(float v) {}
            @Override public void onBufferReceived(byte[] b) {}
            @Override public void onEndOfSpeech() {}
            @Override public void onEvent(int i, Bundle b) {}
            @Override public void onPartialResults(Bundle b) {}

            // Every error code is handled the same way.
            @Override public void onError(int err) {
                main.post(new Runnable() { @Override public void run() {
                    hint.setText("没听清，再点一次话筒或者直接打字");
                    micIcon.setKind(Ui.IconView.MIC, Palette.brand);
                }});
            }

            @Override public void onResults(Bundle b) {
                // A null bundle, a missing list or an empty list all give best = "".
                ArrayList<String> list = b == null
                        ? null
                        : b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                final String best = (list == null || list.isEmpty()) ? "" : list.get(0);
                main.post(new Runnable() { @Override public void run() {
                    micIcon.setKind(Ui.IconView.MIC, Palette.brand);
                    if (best.isEmpty()) {
                        hint.setText("没听清，再试一次");
                        return;
                    }
                    input.setText(best);
                    input.setSelection(best.length());
                    // Recognized text goes through the same ask, so the busy and empty checks
                    // apply to it too.
                    ask(best);
                }});
            }
        });

        // Free-form model, Chinese, no partial results and a single result, so list.get(0) is the
        // only candidate.
        Intent it = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        it.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
        it.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        it.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        recognizer.startListening(it);
    }

    /**
     * Cancels and then destroys the recognizer, ignoring any exception, and clears the field so
     * repeated calls do nothing.
     */
    private void releaseRecognizer() {
        if (recognizer != null) {
            try { recognizer.cancel(); recognizer.destroy(); } catch (Exception ignored) {}
            recognizer = null;
        }
    }

    @Override public void dismiss() {
        // Releasing first stops the recognizer from listening on after the sheet closes.
        releaseRecognizer();
        super.dismiss();
    }
}
