/*
 * Fills the shared next-step layout with the store follow message and a button that continues into
 * MainActivity, which then runs its own agreement and terms checks.
 */
package net.velnebex.passport.android;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import app.shared.base.core.BaseActivity;

import net.velnebex.passport.android.us.R;

/**
 * Shown once a new account is registered and follows its store; its button goes on to
 * MainActivity.
 */
public class StoreFollowActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_next_step);
        ((TextView) findViewById(R.id.next_step_message)).setText(R.string.store_follow_message);
        TextView next = findViewById(R.id.next_step_button);
        next.setText(R.string.next_step);
        next.setOnClickListener(v -> {
            startActivity(new Intent(this, MainActivity.class));
            // Finishing drops this screen from the back stack, so back from the main screen does
            // not return here.
            finish();
        });
    }
}
