/*
 * Click handler that passes its fixed login type to SignUpSettingsFragment.showUnlinkDialog for
 * the held fragment, so one class serves each linked SNS button.
 */
package app.common.core.base.listener.settings;

import android.view.View;

import net.velnebex.passport.android.fragment.other.SignUpSettingsFragment;

/**
 * Click on a linked SNS button: asks in the select dialog whether to unlink it.
 */
public class LinkButtonClickListener implements View.OnClickListener {

	private final SignUpSettingsFragment fragment;
	/**
	 * Set once per button, so each listener always names the same account.
	 */
	private final int loginType;

	public LinkButtonClickListener(SignUpSettingsFragment fragment, int loginType) {
		this.fragment = fragment;
		this.loginType = loginType;
	}

	@Override
	public void onClick(View v) {
		SignUpSettingsFragment.showUnlinkDialog(fragment, loginType);
	}
}
