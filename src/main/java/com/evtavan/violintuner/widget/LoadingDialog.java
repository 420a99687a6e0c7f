package com.evtavan.violintuner.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinner with a message. getInstance keeps one shared dialog per context, so the screen that
 * showed it can cancel it later.
 */
public class LoadingDialog extends Dialog {
    private static LoadingDialog instance;
    private final TextView messageView;
    private Context owner;

    public LoadingDialog(Context context, boolean cancelable) {
        super(context);
        setCancelable(cancelable);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        messageView = new TextView(context);
        messageView.setPadding(padding, 0, 0, 0);
        layout.addView(messageView);
        setContentView(layout);
    }

    public static synchronized LoadingDialog getInstance(Context context) {
        if (instance == null || instance.owner != context) {
            instance = new LoadingDialog(context, false);
            instance.owner = context;
        }
        return instance;
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void show(String message) {
        setMessage(message);
        show();
    }
}
