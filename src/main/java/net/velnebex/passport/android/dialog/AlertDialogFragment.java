/*
 * Shows a titled message with a single OK button and reports back without keeping a callback
 * reference. All inputs live in the fragment arguments, so they survive recreation, and listenerOf
 * looks the listener up again each time. OK marks the dialog as not negative and calls the
 * listener's result hooks. onDismiss then reports whether the dialog closed without OK.
 */
package net.velnebex.passport.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import net.velnebex.passport.android.fragment.common.MujiBaseFragment;

/**
 * A message dialog with an OK button. Its answer goes to the target fragment, else the parent
 * fragment, else the activity: onDialogResult(requestCode, button) and onDialogDismissed, and
 * MujiBaseFragment.onAlertDialogButtonClick(requestCode, button).
 */
public class AlertDialogFragment extends DialogFragment {
    public interface DialogResultListener {
        default void onDialogResult(int requestCode, int resultCode) {
        }

        default void onDialogDismissed(boolean negative) {
        }
    }

    /**
     * Stays true unless OK was pressed, so back, an outside tap or a dismiss from code all report
     * negative.
     */
    public boolean negative = true;

    /** title and target may be null. */
    public static AlertDialogFragment create(Fragment target, int requestCode, String title, String message) {
        AlertDialogFragment dialog = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        args.putString("title", title);
        args.putString("message", message);
        dialog.setArguments(args);
        if (target != null) {
            // The request code is stored both in the arguments and as the target request code; the
            // click handler reads it from the arguments.
            dialog.setTargetFragment(target, requestCode);
        }
        return dialog;
    }

    public void showDialog(FragmentManager manager) {
        show(manager, getClass().getSimpleName());
    }

    /** The one who hears a dialog's answer: the target fragment, else the parent fragment, else the activity. */
    public static Object listenerOf(Fragment dialog) {
        // For example, with no target, a dialog shown from a child fragment's manager reaches the
        // parent fragment, and one shown from the activity's manager reaches the activity.
        if (dialog.getTargetFragment() != null) {
            return dialog.getTargetFragment();
        }
        return dialog.getParentFragment() != null ? dialog.getParentFragment() : dialog.getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(requireArguments().getString("title"))
                .setMessage(requireArguments().getString("message"))
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    negative = false;
                    int requestCode = requireArguments().getInt("requestCode");
                    // Both hooks fire for one click when the listener is a MujiBaseFragment that
                    // also implements DialogResultListener.
                    Object listener = listenerOf(this);
                    if (listener instanceof DialogResultListener) {
                        ((DialogResultListener) listener).onDialogResult(requestCode, which);
                    }
                    if (listener instanceof MujiBaseFragment) {
                        ((MujiBaseFragment) listener).onAlertDialogButtonClick(requestCode, which);
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs after the OK click handler, so a dismissal that follows OK reports false.
        super.onDismiss(dialog);
        Object listener = listenerOf(this);
        if (listener instanceof DialogResultListener) {
            ((DialogResultListener) listener).onDialogDismissed(negative);
        }
    }
}
