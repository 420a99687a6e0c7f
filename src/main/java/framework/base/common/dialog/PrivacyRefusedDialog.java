/*
 * Shows the same message layout with the refused-privacy text. Quit dismisses and tells the
 * Listener. Back only dismisses, which uncovers the privacy dialog still open beneath it. Only
 * quit reaches the listener.
 */
package framework.base.common.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evtavan.violintuner.R;

/**
 * Says the app cannot be used without the agreement: quit, or go back to the privacy dialog.
 */
public class PrivacyRefusedDialog {
    private final Activity activity;
    private final View anchor;
    private PopupWindow popupWindow;

    public interface Listener {
        void onQuit(View view);
    }

    public PrivacyRefusedDialog(Activity activity, View anchor) {
        this.activity = activity;
        this.anchor = anchor;
    }

    public void show(final Listener listener) {
        View view = LayoutInflater.from(activity).inflate(R.layout.lingxintech_message_dialog, null);
        ((TextView) view.findViewById(R.id.message_title)).setText(R.string.privacy_title);
        ((TextView) view.findViewById(R.id.message_text)).setText(R.string.privacy_refused_message);
        // Quit sits in the cancel slot and back sits in the ok slot, so the positive button
        // returns the user to the question rather than ending the app.
        TextView quit = view.findViewById(R.id.message_cancel);
        quit.setText(R.string.privacy_quit);
        quit.setOnClickListener(v -> {
            popupWindow.dismiss();
            listener.onQuit(v);
        });
        TextView back = view.findViewById(R.id.message_ok);
        back.setText(R.string.privacy_back);
        back.setOnClickListener(v -> popupWindow.dismiss());
        // Focusable is true here, unlike in PrivacyDialog, so this popup receives key events, back
        // included, itself.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }
}
