/*
 * Shows a list of strings as a dialog and reports the tapped entry to the listener found by
 * AlertDialogFragment.listenerOf, identified by dialogId.
 */
package net.velnebex.passport.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * A menu of items: a tap answers onListItemSelected(dialogId, index, item).
 */
public class ListDialogFragment extends DialogFragment {
    public interface ListItemListener {
        void onListItemSelected(int dialogId, int index, String item);
    }

    public static ListDialogFragment newInstance(Fragment target, int dialogId, String title, String[] items) {
        ListDialogFragment dialog = new ListDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialogId", dialogId);
        args.putString("title", title);
        args.putStringArray("items", items);
        dialog.setArguments(args);
        if (target != null) {
            // dialogId also serves as the target request code; the tap handler reads it from the
            // arguments.
            dialog.setTargetFragment(target, dialogId);
        }
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read once when the dialog is built, so the index and the text passed to the listener
        // come from the same array.
        final String[] items = requireArguments().getStringArray("items");
        return new AlertDialog.Builder(requireContext())
                .setTitle(requireArguments().getString("title"))
                .setItems(items, (d, which) -> {
                    // Dismissing without a tap reports nothing.
                    Object listener = AlertDialogFragment.listenerOf(this);
                    if (listener instanceof ListItemListener) {
                        ((ListItemListener) listener).onListItemSelected(requireArguments().getInt("dialogId"), which, items[which]);
                    }
                })
                .create();
    }
}
