/*
 * Binds the static items list to check-box rows in a RecyclerView. Ticking a box writes the new
 * state back into the CheckItem and then tells checkListener, if one is set. Tapping a row's link
 * loads the item's url in the given WebView, scrolls the ScrollView to its top and tells
 * consentListener. Each constructor replaces the shared list, so every live adapter reads the list
 * given to the last one built.
 */
package app.shared.base.core.ui.agreement.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.velnebex.passport.android.model.CheckItem;
import net.velnebex.passport.android.us.R;

/**
 * The consent checklist under the terms page: one check box a CheckItem, and a link that opens the
 * item's page in the terms WebView (scrolled back into view).
 */
public class ConsentAdapter extends RecyclerView.Adapter<ConsentAdapter.ViewHolder> {
    /** Told when an entry is ticked or unticked. */
    public interface CheckListener {
        default void onChecked(CheckItem item, boolean checked) {
        }
    }

    /**
     * This is static and reassigned by every constructor, so two adapters alive at once both show
     * the last list passed in.
     */
    public static List<CheckItem> items = new ArrayList<>();

    /**
     * May stay null; a tick is then only recorded in the item's checked flag.
     */
    public CheckListener checkListener;
    public Context context;
    public WebView webView;
    public ScrollView scrollLayout;
    public ConsentListener consentListener;

    public ConsentAdapter(Context context, ArrayList<CheckItem> items, WebView webView, ScrollView scrollLayout, ConsentListener consentListener) {
        this.context = context;
        ConsentAdapter.items = items;
        this.webView = webView;
        this.scrollLayout = scrollLayout;
        this.consentListener = consentListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_consent, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CheckItem item = items.get(position);
        // The old listener is cleared before setChecked. Otherwise a recycled holder's listener
        // would fire for the new state and overwrite the checked flag of the item it was bound to
        // before.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setText(item.title);
        holder.check.setChecked(item.checked);
        holder.check.setOnCheckedChangeListener((button, checked) -> {
            item.checked = checked;
            if (checkListener != null) {
                checkListener.onChecked(item, checked);
            }
        });
        // An item with a null or empty url gets no link, so the click handler below never loads an
        // empty page.
        holder.link.setVisibility(TextUtils.isEmpty(item.url) ? View.GONE : View.VISIBLE);
        holder.link.setOnClickListener(v -> {
            webView.loadUrl(item.url);
            scrollLayout.smoothScrollTo(0, 0);
            // consentListener is called without a null check, so the constructor must receive one.
            consentListener.onOpenPage(item);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        CheckBox check;
        TextView link;

        ViewHolder(View view) {
            super(view);
            check = view.findViewById(R.id.consent_check);
            link = view.findViewById(R.id.consent_link);
        }
    }
}
