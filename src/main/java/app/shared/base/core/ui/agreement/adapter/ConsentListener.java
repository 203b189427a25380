/*
 * ConsentAdapter calls this after it loads the item's url and scrolls back to the top. By default
 * it does nothing.
 */
package app.shared.base.core.ui.agreement.adapter;

import net.velnebex.passport.android.model.CheckItem;

/**
 * Told when a checklist entry's explaining page is opened in the terms WebView.
 */
public interface ConsentListener {
    default void onOpenPage(CheckItem item) {
    }
}
