/*
 * Shows a crash report screen: on creation it inflates its layout and puts the stack trace passed
 * in the launching intent under the "stacktrace" extra into one text view.
 */
package com.evtavan.violintuner.crash;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evtavan.violintuner.R;

public class CrashCaughtActivity extends AppCompatActivity {
    private String stackTrace;
    private TextView crashInfo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash);
        // getStringExtra yields null when the extra is absent, and the view is then left with no
        // text.
        stackTrace = getIntent().getStringExtra("stacktrace");
        crashInfo = findViewById(R.id.crash_info);
        crashInfo.setText(stackTrace);
    }
}
