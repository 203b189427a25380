/*
 * Offers a retry after a network error. The failed URL is kept in the arguments so the retry
 * button can hand it back to the listener found by AlertDialogFragment.listenerOf.
 */
package net.velnebex.passport.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import net.velnebex.passport.android.us.R;

/**
 * The network error dialog: its retry button asks the listener to load the failed URL again.
 */
public class NetworkAlertDialogFragment extends DialogFragment {
    public interface NetworkRetryListener {
        void onNetworkRetry(String url);
    }

    public static NetworkAlertDialogFragment newInstance(Fragment target, String url) {
        NetworkAlertDialogFragment dialog = new NetworkAlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        dialog.setArguments(args);
        if (target != null) {
            // The request code is 0, because the answer carries the URL rather than a code.
            dialog.setTargetFragment(target, 0);
        }
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.network_error)
                .setMessage(R.string.network_error_description)
                .setPositiveButton(R.string.reload_string, (d, which) -> {
                    Object listener = AlertDialogFragment.listenerOf(this);
                    // If the listener does not implement NetworkRetryListener, retry just closes
                    // the dialog.
                    if (listener instanceof NetworkRetryListener) {
                        ((NetworkRetryListener) listener).onNetworkRetry(requireArguments().getString("url"));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
