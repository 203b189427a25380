/*
 * Fills the shared next-step layout with the introduction message and a next button that moves on
 * to the terms agreement screen.
 */
package net.velnebex.passport.android;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import app.shared.base.core.BaseActivity;

import net.velnebex.passport.android.us.R;

/**
 * The app's introduction; its button opens the terms agreement.
 */
public class IntroductionActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_next_step);
        ((TextView) findViewById(R.id.next_step_message)).setText(R.string.introduction_message);
        TextView next = findViewById(R.id.next_step_button);
        next.setText(R.string.next_step);
        next.setOnClickListener(v -> {
            startActivity(new Intent(this, AgreementActivity.class));
            // Finishing takes the introduction off the back stack, so back from the agreement
            // screen does not return to it.
            finish();
        });
    }
}
