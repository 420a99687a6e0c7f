package com.evtavan.violintuner.widget;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evtavan.violintuner.R;

/**
 * The activation prompt: a title, an HTML message and one action button. Cancel, or a tap on the
 * dimmed background, closes it with onCancel.
 */
public final class ActivateDialog {
    private final Context context;
    private final View anchor;
    private PopupWindow popupWindow;

    public interface ActivateListener {
        void onCancel();

        void onConfirm(View v);
    }

    public ActivateDialog(Context context, View anchor) {
        this.context = context;
        this.anchor = anchor;
    }

    public void show(String title, String html, String buttonText, final ActivateListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.lingxintech_message_dialog, null);
        ((TextView) view.findViewById(R.id.message_title)).setText(title);
        ((TextView) view.findViewById(R.id.message_text)).setText(Html.fromHtml(html));
        TextView ok = view.findViewById(R.id.message_ok);
        ok.setText(buttonText);
        ok.setOnClickListener(v -> {
            popupWindow.dismiss();
            listener.onConfirm(v);
        });
        View.OnClickListener cancel = v -> {
            popupWindow.dismiss();
            listener.onCancel();
        };
        view.findViewById(R.id.message_cancel).setOnClickListener(cancel);
        view.setOnClickListener(cancel);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }
}
