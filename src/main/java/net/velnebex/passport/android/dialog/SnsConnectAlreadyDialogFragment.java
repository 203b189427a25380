/*
 * Shows the already-linked notice as an AlertDialog whose OK button only closes it and whose help
 * button passes the stored login type to whatever listener AlertDialogFragment.listenerOf returns
 * for this dialog.
 */
package net.velnebex.passport.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import net.velnebex.passport.android.us.R;

/**
 * Tells that an SNS account is already linked to another passport; its help button answers
 * onHelpClicked(loginType).
 */
public class SnsConnectAlreadyDialogFragment extends DialogFragment {
    public interface SnsConnectAlreadyCallback {
        void onHelpClicked(int loginType);
    }

    public static SnsConnectAlreadyDialogFragment newInstance(Fragment target, int loginType) {
        SnsConnectAlreadyDialogFragment dialog = new SnsConnectAlreadyDialogFragment();
        Bundle args = new Bundle();
        args.putInt("loginType", loginType);
        dialog.setArguments(args);
        if (target != null) {
            // The login type also serves as the target request code; with no target the dialog
            // still shows, and the type is kept only in its arguments.
            dialog.setTargetFragment(target, loginType);
        }
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.sns_connect_already_message)
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(R.string.help, (d, which) -> {
                    // The help click does nothing when there is no listener or the listener does
                    // not implement SnsConnectAlreadyCallback; the type is read from the
                    // arguments, so it is still there after the dialog is recreated.
                    Object listener = AlertDialogFragment.listenerOf(this);
                    if (listener instanceof SnsConnectAlreadyCallback) {
                        ((SnsConnectAlreadyCallback) listener).onHelpClicked(requireArguments().getInt("loginType"));
                    }
                })
                .create();
    }
}
