/*
 * Shows the member's passport number and one button for each social login provider (Facebook type
 * 4, Google 7, Apple 8), and lets the user open a login flow or unlink that provider. Whenever the
 * fragment starts, or a login flow reports success, it fetches the link status through AccountApi.
 * ReloadCallback turns that reply into snsLinkStatus and restyles each button through
 * updateLinkButton. Unlinking goes from showUnlinkDialog to onSelect, which sends an
 * UnlinkRequest; its SnsUnlinkCallback refreshes the status and shows a confirmation. The progress
 * overlay belongs to the activity layout, and button lookups need rootView, so they only work
 * after onCreateView.
 */
package net.velnebex.passport.android.fragment.other;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import support.diagnostics.AppLog;

import net.velnebex.passport.android.api.AccountApi;
import app.shared.base.core.api.ApiCallback;
import app.common.core.base.api.UnlinkRequest;
import app.common.core.base.ui.codes.RequestCode;
import net.velnebex.passport.android.util.ContentDescriptions;
import app.net.util.UrlUtils;
import app.common.core.base.listener.settings.AppleUnlinkClickListener;
import app.common.core.base.listener.settings.FacebookUnlinkClickListener;
import app.common.core.base.listener.settings.GoogleUnlinkClickListener;
import app.common.core.base.listener.settings.LinkButtonClickListener;
import f.a.a.a.y.MembershipCardInfo;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.dialog.AlertDialogFragment;
import net.velnebex.passport.android.dialog.SelectDialogFragment;
import net.velnebex.passport.android.dialog.SnsConnectAlreadyDialogFragment;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.fragment.web.GeneralWebFragment;
import net.velnebex.passport.android.us.R;

import org.json.JSONObject;

public class SignUpSettingsFragment extends MujiBaseFragment implements SelectDialogFragment.SelectDialogCallback, SnsConnectAlreadyDialogFragment.SnsConnectAlreadyCallback {

	/**
	 * Replaced on every loadSnsLinkStatus call, and onStop cancels whichever request is current,
	 * so it is non-null only after onStart has run.
	 */
	public AccountApi accountRequest;
	/**
	 * Last parsed link status; it stays null until the first status fetch succeeds, and onSelect
	 * refuses to unlink while it is null.
	 */
	public MembershipCardInfo snsLinkStatus;

	/**
	 * Inflated settings layout, set in onCreateView; findLinkButton searches it, so button updates
	 * need the view to exist.
	 */
	public View rootView;
	/**
	 * SNS連携解除のコールバック
	 */
	public class SnsUnlinkCallback implements ApiCallback {

		/**
		 * Provider the unlink was sent for; it picks which button is reset to the unlinked style
		 * on success.
		 */
		public int loginType;
		public SnsUnlinkCallback(int loginType) {
			this.loginType = loginType;
		}

		/**
		 * Maps the login type to the request name of its unlink dialog; types other than 4, 7 and
		 * 8 return an empty name without touching RequestCode.
		 */
		public final String getRequestName() {
			RequestCode requestCode = null;
			if (4 == loginType) {
				requestCode = RequestCode.UNLINK_DIALOG_FACE_BOOK;
			} else if (7 == loginType) {
				requestCode = RequestCode.UNLINK_DIALOG_GOOGLE;
			} else if (8 == loginType) {
				requestCode = RequestCode.UNLINK_DIALOG_APPLE;
			} else {
				return "";
			}
			return requestCode.getRequestName();
		}
		@Override
		public void onError(int statusCode) {
			// Both failure paths hide the overlay that onSelect showed before reporting a generic
			// error, so the spinner does not stay up.
			setProgressVisible(false);
			AppLog.trace();
			showErrorMessage(getString(R.string.api_error_message_failed));
		}

		@Override
		public void onFailure(String errorCode) {
			setProgressVisible(false);
			AppLog.trace();
			showErrorMessage(getString(R.string.api_error_message_failed));
		}

		@Override
		public void onSuccess(JSONObject response) {
			AppLog.trace();

			// Type 1 triggers a full reload; the unlink branches in onSelect only create callbacks
			// for 4, 7 and 8.
			if (1 == this.loginType) {
                reload();
			}

			// Refetches the status from the server, while the next line already shows the button
			// as unlinked without waiting for that reply.
			loadSnsLinkStatus();

			updateLinkButton(loginType, false);

			// The handler is bound to the current thread's looper; after 100 ms it hides the
			// overlay and shows the success alert.
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setProgressVisible(false);
					AlertDialogFragment.create(SignUpSettingsFragment.this, 0, null, getString(R.string.recovery_settings_unlink_success)).showDialog(getFragmentManager());
				}
			}, 100L);
		}
	}

	/**
	 * SNS連携状態取得のコールバック
	 */
	private class ReloadCallback implements ApiCallback {

		@Override
		public void onError(int statusCode) {
			AppLog.trace();
		}

		@Override
		public void onFailure(String errorCode) {
			AppLog.trace();
		}

		@Override
		public void onSuccess(JSONObject response) {
			AppLog.trace();

			// A provider counts as linked only when its id is non-null and non-empty; for example,
			// a null googleLinkId gives false and the Google button gets the unlinked style.
			snsLinkStatus = new MembershipCardInfo(response);
			updateLinkButton(4, snsLinkStatus.facebookLinkId != null && snsLinkStatus.facebookLinkId.length() > 0);
			updateLinkButton(7, snsLinkStatus.googleLinkId != null && snsLinkStatus.googleLinkId.length() > 0);
			updateLinkButton(8, snsLinkStatus.appleLinkId != null && snsLinkStatus.appleLinkId.length() > 0);
		}
	}

	/**
	 * SNS連携の状態をロードする。
	 */
	public final void loadSnsLinkStatus() {
		// Creates a fresh AccountApi on each call and keeps it so onStop can cancel it; results
		// arrive in ReloadCallback.
		accountRequest = new AccountApi(getActivity());
		accountRequest.getSnsLinkStatus(new ReloadCallback(), true);
	}

	public static void showUnlinkDialog(SignUpSettingsFragment fragment, int loginType) {
		String title = fragment.getString(R.string.link_information_unlink_title);
		String positiveText = fragment.getString(R.string.link_information_unlink_positive);
		String negativeText = fragment.getString(R.string.link_information_unlink_negative);
		String message = fragment.getString(R.string.link_information_unlink_dialog);

		// Unknown login types keep code 0; the code comes back through onSelect to tell it which
		// provider to unlink.
		int requestCode = 0;
		if (4 == loginType) {
			requestCode = RequestCode.UNLINK_DIALOG_FACE_BOOK.getCode();
		} else if (7 == loginType) {
			requestCode = RequestCode.UNLINK_DIALOG_GOOGLE.getCode();
		} else if (8 == loginType) {
			requestCode = RequestCode.UNLINK_DIALOG_APPLE.getCode();
		}
		SelectDialogFragment.newInstance(fragment, requestCode, positiveText, negativeText, title, message, new Bundle()).show(fragment.getFragmentManager());
	}

	@Override
	public void onSelect(int requestCode, int selected, final Bundle args) {
		if (RequestCode.UNLINK_DIALOG_FACE_BOOK.getCode() == requestCode) {
			if (snsLinkStatus == null) {
				return;
			}
			setProgressVisible(true);
			new UnlinkRequest(getActivity()).send(new SnsUnlinkCallback(4),
					"facebook", snsLinkStatus.facebookLinkId);
		} else if (RequestCode.UNLINK_DIALOG_GOOGLE.getCode() == requestCode) {
			if (snsLinkStatus == null) {
				return;
			}
			setProgressVisible(true);
			new UnlinkRequest(getActivity()).send(new SnsUnlinkCallback(7),
					"google", "");
		} else if (RequestCode.UNLINK_DIALOG_APPLE.getCode() == requestCode) {
			if (snsLinkStatus == null) {
				return;
			}
			setProgressVisible(true);
			new UnlinkRequest(getActivity()).send(new SnsUnlinkCallback(8),
					"apple", "");
		}
	}

	@Override
	public void onCancel(int requestCode) {

	}

	@Override
	public void onHelpClicked(int loginType) {
		// loginType is not used, so every help tap opens the same page, built from the EC site
		// domain and the help path in resources.
		final String url = UrlUtils.resolveUrl(MujiApplication.app.getString(R.string.url_ec_site_top_domain), MujiApplication.app.getString(R.string.web_url_show_help), false);

		Bundle args = new Bundle();
		args.putString("url", url);
		//ヘッダー消す
		args.putBoolean("noTitle", true);
		navigateToClass(GeneralWebFragment.class, args);
	}

	/**
	 * 各連携解除ボタンの名称を設定し色を変更する
	 */
	public final void updateLinkButton(int loginType, boolean linked) {
		// Linked buttons get the unlink label, white text and unlink background; all others get
		// the settings label and the gray style.
		Button button = (Button) findLinkButton(loginType);

		if (linked) {
			button.setText(getString(R.string.unlink_button));
			button.setContentDescription(getString(R.string.accessibility_unlink_button));
			button.setTextColor(getResources().getColor(R.color.white));
			button.setBackground(getResources().getDrawable(R.drawable.unlink_material_button));
		} else {
			button.setText(getString(R.string.settings_button));
			button.setContentDescription(getString(R.string.accessibility_settings_button));
			button.setTextColor(getResources().getColor(R.color.gray500));
			button.setBackground(getResources().getDrawable(R.drawable.setting_material_button));
		}

		// Linked buttons get LinkButtonClickListener and unlinked ones get the listener for their
		// provider; any type other than 4, 7 or 8 keeps its previous listener.
		View v = findLinkButton(loginType);
		if (linked) {
			v.setOnClickListener(new LinkButtonClickListener(this, loginType));
		} else {
			switch (loginType) {
				case 4:
					v.setOnClickListener(new FacebookUnlinkClickListener(this));
					break;
				case 7:
					v.setOnClickListener(new GoogleUnlinkClickListener(this));
					break;
				case 8:
					v.setOnClickListener(new AppleUnlinkClickListener(this));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 連携ボタンを取得する。
	 * @param loginType ログインタイプ (4: Facebook, 7: Google, 8: Apple)
	 * @return ボタン
	 */
	public final View findLinkButton(int loginType) {
		// The id stays -1 for types other than 4, 7 and 8; rootView must be set, so call this only
		// after onCreateView.
		int id = -1;
		switch (loginType) {
			case 4:
				id = R.id.face_book_login_button;
				break;
			case 7:
				id = R.id.google_login_button;
				break;
			case 8:
				id = R.id.apple_login_button;
				break;
			default:
				break;
		}
		return rootView.findViewById(id);
	}

	/**
	 * プログレスバーの表示を設定する
	 * @param isVisible プログレスの可否
	 */
	public final void setProgressVisible(boolean isVisible) {
		// Returns quietly when the fragment is detached or the activity has no progress view, so
		// late API callbacks do not crash.
		if (getActivity() == null) {
			return;
		}
		if (getActivity().findViewById(R.id.mainProgressView) == null) {
			return;
		}

		getActivity().findViewById(R.id.mainProgressView).setVisibility(
				(isVisible ? View.VISIBLE : View.GONE));
	}

	/**
	 * Loginシーケンス実行後処理
	 */
	public final void onLoginCompleted(int requestCode, int resultCode, Intent data) {
		// Only LOGIN results are handled: success refreshes the link status, RESULT_UNKNOWN_MEMBER
		// finishes the hosting activity, and any other result is ignored.
		if (requestCode == RequestCode.LOGIN.getCode()) {
			if (resultCode == Activity.RESULT_OK) {
				loadSnsLinkStatus();
			} else if (resultCode == LoginFragment.RESULT_UNKNOWN_MEMBER){
				getActivity().finish();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Activity results and fragment results (see onFragmentResult) both lead into
		// onLoginCompleted.
		onLoginCompleted(requestCode, resultCode, data);
	}

	static public void openLoginFragment(SignUpSettingsFragment self, int loginType) {
		final Bundle args = new Bundle();
		args.putInt("login_type", loginType);
		// Passes this fragment and the LOGIN code so the login result can come back to
		// onLoginCompleted.
		self.navigateTo(new LoginFragment(), args, self, RequestCode.LOGIN.getCode());
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		onLoginCompleted(requestCode, resultCode, data);
	}

	@Override
	public void onSubFragmentResult(int resultCode, int requestCode, Bundle data) {

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.settings, container, false);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// A missing or empty number shows as blank text, and the accessibility description is
		// built from the same string.
		String barcodeNo = prefs.getString("barcodeNo", "");
		if(barcodeNo == null || barcodeNo.equals("")) barcodeNo = "";
		TextView tv = rootView.findViewById(R.id.mujiPassportId);
		tv.setText(barcodeNo);
		tv.setContentDescription(ContentDescriptions.getContentDescription(getContext(), barcodeNo));

		// The back button belongs to the activity layout, so it is looked up through getActivity
		// rather than rootView.
		getActivity().findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Fetched on every start so the buttons show link changes made while the fragment was
		// stopped.
		loadSnsLinkStatus();
	}

	@Override
	public void onStop() {
		// Cancels the request from the latest load so its callback does not restyle stopped views.
		accountRequest.cancel();
		super.onStop();
	}

	@Override
	public void onSetupToolbar() {
		resetToolbar();
		setToolbarTitle(getString(R.string.link_information_title),getString(R.string.accessibility_link_information_title));
		showToolbar();
	}
}
