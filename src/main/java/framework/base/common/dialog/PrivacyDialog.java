/*
 * Builds a full-screen PopupWindow from the shared message layout, fills it with the privacy title
 * and an HTML message with tappable links, and wires its two buttons to the caller's Listener.
 * show creates the window. Until show has run and while the window is showing, handleBackPressed
 * reports false.
 */
package framework.base.common.dialog;

import android.app.Activity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evtavan.violintuner.R;

/**
 * Asks a first-time user to agree to the privacy policy and the user agreement. Agreeing closes
 * it; refusing leaves it open beneath whatever the listener shows next.
 */
public class PrivacyDialog {
    private final Activity activity;
    private final View anchor;
    /**
     * Null until show runs, which is why handleBackPressed checks for null before asking
     * isShowing.
     */
    private PopupWindow popupWindow;

    public interface Listener {
        void onAgree(View view);

        void onRefuse(View view);
    }

    public PrivacyDialog(Activity activity, View anchor) {
        this.activity = activity;
        this.anchor = anchor;
    }

    public void show(final Listener listener) {
        View view = LayoutInflater.from(activity).inflate(R.layout.lingxintech_message_dialog, null);
        ((TextView) view.findViewById(R.id.message_title)).setText(R.string.privacy_title);
        TextView message = view.findViewById(R.id.message_text);
        // Html.fromHtml turns the string resource's markup into spans. The LinkMovementMethod on
        // the next line is what makes the link spans react to taps.
        message.setText(Html.fromHtml(activity.getString(R.string.privacy_message)));
        message.setMovementMethod(LinkMovementMethod.getInstance());
        TextView agree = view.findViewById(R.id.message_ok);
        agree.setText(R.string.privacy_agree);
        // Agree dismisses before calling back, so whatever the listener shows next does not appear
        // under this popup.
        agree.setOnClickListener(v -> {
            popupWindow.dismiss();
            listener.onAgree(v);
        });
        TextView refuse = view.findViewById(R.id.message_cancel);
        refuse.setText(R.string.privacy_refuse);
        refuse.setOnClickListener(listener::onRefuse);
        // MATCH_PARENT in both directions covers the whole screen. The last argument, false, makes
        // the window not focusable, so key events such as back go to the activity rather than to
        // the popup; that is why the activity has to ask handleBackPressed.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, false);
        popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    /**
     * The dialog must be answered: while it shows, it takes the back key and stays.
     */
    public boolean handleBackPressed() {
        return popupWindow != null && popupWindow.isShowing();
    }
}
