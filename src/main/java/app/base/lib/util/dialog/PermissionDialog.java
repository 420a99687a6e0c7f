package app.base.lib.util.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.evtavan.violintuner.R;

/**
 * Tells, at the top of the screen, why a permission is asked while the system's request shows.
 */
public class PermissionDialog extends Dialog {

    public PermissionDialog(Activity activity, String title, String desc) {
        super(activity);
        setContentView(R.layout.lingxintech_message_dialog);
        ((TextView) findViewById(R.id.message_title)).setText(title);
        ((TextView) findViewById(R.id.message_text)).setText(desc);
        findViewById(R.id.message_ok).setVisibility(View.GONE);
        findViewById(R.id.message_cancel).setVisibility(View.GONE);
        getWindow().setGravity(Gravity.TOP);
    }
}
