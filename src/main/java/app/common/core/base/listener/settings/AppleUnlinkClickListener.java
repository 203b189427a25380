/*
 * Click handler that ignores the clicked view and always opens the login screen through
 * SignUpSettingsFragment.openLoginFragment, for the held fragment with type 8.
 */
package app.common.core.base.listener.settings;

import android.view.View;

import net.velnebex.passport.android.fragment.other.SignUpSettingsFragment;

/**
 * Click on the Apple button while it is not linked: opens the login screen for login type 8.
 */
public class AppleUnlinkClickListener implements View.OnClickListener {

	private final SignUpSettingsFragment fragment;

	public AppleUnlinkClickListener(SignUpSettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		SignUpSettingsFragment.openLoginFragment(fragment, 8);
	}
}
