/*
 * Sends an SNS account id to the account API to link it to the member, then closes with a result
 * that the opening screen receives through finishWithResult. The form's buttons drive the flow:
 * cancel closes at once, sign-in calls link, and the API's answer decides the result code. The
 * request is kept in api so that onStop can cancel it.
 */
package net.velnebex.passport.android.fragment.other;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.shared.base.core.api.ApiCallback;
import app.shared.base.core.request.DataRequest;
import app.shared.base.core.api.params.RequestFactory;

import net.velnebex.passport.android.api.AccountApi;
import net.velnebex.passport.android.dialog.SnsConnectAlreadyDialogFragment;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.us.R;

import org.json.JSONObject;

/**
 * Links an SNS account (argument "login_type": 4 Facebook, 7 Google, 8 Apple) to the member.
 * The SNS sign-in itself is not part of this app: a plain stand-in form gives the account id that
 * the service would answer, and the link is recorded by the account API. Results to the target:
 * RESULT_OK (extra "type": the SNS) when linked, RESULT_CANCELED when cancelled or the account is
 * linked to another member (the already-linked dialog then shows), 2 when the member is unknown.
 */
public class LoginFragment extends MujiBaseFragment {
	public static final int RESULT_UNKNOWN_MEMBER = 2;

	private AccountApi api;

	public static String snsName(int loginType) {
		// Any type other than 4 or 7 maps to "apple": 8 gives "apple", 7 gives "google", and a
		// missing argument read as 0 also gives "apple".
		return loginType == 4 ? "facebook" : loginType == 7 ? "google" : "apple";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login, container, false);
		// getInt returns 0 when the argument is missing, and the title then falls through to
		// Apple.
		final int loginType = requireArguments().getInt("login_type");
		final EditText accountId = view.findViewById(R.id.login_account_id);
		((TextView) view.findViewById(R.id.login_title)).setText(getString(R.string.login_title, getString(
				loginType == 4 ? R.string.link_information_facebook : loginType == 7 ? R.string.link_information_google : R.string.link_information_apple)));
		view.findViewById(R.id.login_cancel).setOnClickListener(v -> finishWithResult(Activity.RESULT_CANCELED, null));
		// The id is trimmed of surrounding whitespace; an empty id is still sent.
		view.findViewById(R.id.login_sign_in).setOnClickListener(v -> link(loginType, accountId.getText().toString().trim()));
		return view;
	}

	private void link(final int loginType, String id) {
		// A new AccountApi is made for each attempt and kept so that onStop can cancel it.
		api = new AccountApi(requireContext());
		DataRequest request = new RequestFactory(requireContext()).create();
		request.params.put("sns", snsName(loginType));
		request.params.put("id", id);
		api.post(api.url(R.string.api_link_sns), request, AccountApi.adapt(new ApiCallback() {
			@Override
			public void onError(int errorCode) {
				if (errorCode == 409) {
					// The target is captured before the screen closes, so the already-linked
					// dialog can report its help click to that screen.
					Fragment target = getTargetFragment();
					finishWithResult(Activity.RESULT_CANCELED, null);
					// The dialog gets loginType both in its arguments and as its request code.
					SnsConnectAlreadyDialogFragment.newInstance(target, loginType).show(getParentFragmentManager(), "SnsConnectAlreadyDialogFragment");
				} else if (errorCode == 404) {
					finishWithResult(RESULT_UNKNOWN_MEMBER, null);
				} else {
					// Other error codes, and failures, keep the screen open with a generic message
					// so the user can try again.
					showErrorMessage(getString(R.string.api_error_message_failed));
				}
			}

			@Override
			public void onFailure(String errorMsg) {
				showErrorMessage(getString(R.string.api_error_message_failed));
			}

			@Override
			public void onSuccess(JSONObject json) {
				// For example, loginType 4 returns RESULT_OK with the extra type set to
				// "facebook".
				finishWithResult(Activity.RESULT_OK, new Intent().putExtra("type", snsName(loginType)));
			}
		}));
	}

	@Override
	public void onStop() {
		if (api != null) {
			api.cancel();
		}
		super.onStop();
	}

	@Override
	public void onSetupToolbar() {
		resetToolbar();
		setToolbarTitle(getString(R.string.login_page_title), getString(R.string.login_page_title));
		showToolbar();
	}
}
