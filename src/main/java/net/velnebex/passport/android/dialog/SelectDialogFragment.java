/*
 * Asks a two-button question with texts from the caller and hands the caller's params bundle back
 * with a yes, so the answer carries its context without fields in the listener. The negative
 * button is routed through onCancel, so no and back reach the listener by the same path.
 */
package net.velnebex.passport.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * A yes/no question: yes answers onSelect(requestCode, button, args), no or back answers onCancel.
 */
public class SelectDialogFragment extends DialogFragment {
    public interface SelectDialogCallback {
        void onSelect(int requestCode, int selected, Bundle args);

        void onCancel(int requestCode);
    }

    public static SelectDialogFragment newInstance(Fragment target, int requestCode, String positiveText, String negativeText, String title, String message, Bundle params) {
        SelectDialogFragment dialog = new SelectDialogFragment();
        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        args.putString("positive", positiveText);
        args.putString("negative", negativeText);
        args.putString("title", title);
        args.putString("message", message);
        // Stored as given and handed back by onSelect; it may be null.
        args.putBundle("params", params);
        dialog.setArguments(args);
        if (target != null) {
            dialog.setTargetFragment(target, requestCode);
        }
        return dialog;
    }

    public void show(FragmentManager manager) {
        show(manager, "SelectDialogFragment");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(args.getString("positive"), (d, which) -> {
                    Object listener = AlertDialogFragment.listenerOf(this);
                    if (listener instanceof SelectDialogCallback) {
                        ((SelectDialogCallback) listener).onSelect(args.getInt("requestCode"), which, args.getBundle("params"));
                    }
                })
                .setNegativeButton(args.getString("negative"), (d, which) -> onCancel(d))
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The listener is looked up when the answer comes, not kept from when the dialog was
        // built.
        Object listener = AlertDialogFragment.listenerOf(this);
        if (listener instanceof SelectDialogCallback) {
            ((SelectDialogCallback) listener).onCancel(requireArguments().getInt("requestCode"));
        }
    }
}
