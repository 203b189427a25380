/*
 * Passes a click on whatever view it is attached to on to the fragment's openHelpPage, ignoring
 * the view itself. It keeps a strong reference to the fragment for as long as the listener lives.
 */
package f.a.a.a.v.a;

import android.view.View;

import net.velnebex.passport.android.fragment.common.MujiBaseFragment;

/**
 * The header's help button: opens the screen's help page.
 */
public class HelpButtonListener implements View.OnClickListener {
    private final MujiBaseFragment fragment;

    public HelpButtonListener(MujiBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.openHelpPage();
    }
}
