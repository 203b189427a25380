/*
 * Refreshes the card screen's shop message when the shop search succeeds, but only while the
 * fragment still has a view. The answer can arrive after the view is gone. Both error paths only
 * leave a trace in the log.
 */
package f.a.a.a.c0.f.g;

import support.diagnostics.AppLog;

import f.a.a.a.a0.ApiCallback;

import net.velnebex.passport.android.view.fragment.membershipcard.MembershipCardFragment;

import org.json.JSONObject;

/**
 * Answers the card screen's shop search near the member's position: the found shops refresh its
 * shop message. An error leaves the message hidden.
 */
public class LocationCallback implements ApiCallback {
    private final MembershipCardFragment fragment;

    public LocationCallback(MembershipCardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(JSONObject json) {
        if (fragment.getView() != null) {
            MembershipCardFragment.refreshShopMessage(fragment);
        }
    }

    @Override
    public void onErrorCode(int statusCode) {
        AppLog.trace();
    }

    @Override
    public void onErrorMessage(String message) {
        AppLog.trace();
    }
}
