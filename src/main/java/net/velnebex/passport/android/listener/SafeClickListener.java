/*
 * Disables the clicked view, which stops further clicks, and re-enables it 500 ms later through
 * the view's message queue.
 */
package net.velnebex.passport.android.listener;

import android.view.View;

/**
 * A click listener that guards against double taps: the clicked view is disabled for 500 ms.
 */
public class SafeClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        v.setEnabled(false);
        v.postDelayed(() -> v.setEnabled(true), 500);
    }
}
