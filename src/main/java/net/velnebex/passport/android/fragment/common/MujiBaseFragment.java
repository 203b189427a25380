/*
 * Gives every screen one shared toolkit: navigation on the back stack inside the screen's own
 * container, with results passed back to a target or parent screen; error and network dialogs;
 * control of the header views that belong to the hosting activity; and page-tracking state.
 * Results flow from finishWithResult into onFragmentResult or onSubFragmentResult. A network retry
 * flows through onNetworkRetry into reload, which rebuilds the view.
 */
package net.velnebex.passport.android.fragment.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.common.core.base.model.tracking.ScreenTrackingParams;
import app.common.core.base.util.PageTracker;
import app.net.util.UrlUtils;
import app.shared.base.core.BaseActivity;

import net.velnebex.passport.android.dialog.AlertDialogFragment;
import net.velnebex.passport.android.dialog.NetworkAlertDialogFragment;
import net.velnebex.passport.android.us.R;

/**
 * Base of the app's screens: navigation inside the activity's container with results, dialogs,
 * the header (action bar / toolbar) of MainActivity and ModalActivity, and page-view tracking.
 * Hooks: setupActionBar -> onSetupActionBar -> onSetupToolbar run on every resume; onFragmentResult
 * runs when a screen opened by navigateTo with this screen as target gives its result.
 */
public class MujiBaseFragment extends Fragment implements NetworkAlertDialogFragment.NetworkRetryListener {
    /**
     * Tracking state written by preparePageInfo, setPageInfo and onWebPageLoaded, read by
     * sendPageInfo and emptied by clearPageInfo.
     */
    public String pageTitle;
    public String pageUrl;

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, because the header belongs to the activity and
        // the screen shown before may have changed it.
        setupActionBar();
    }

    // ---- navigation ----

    /** Opens fragment with args in this screen's container, on the back stack; target hears its result. */
    public void navigateTo(Fragment fragment, Bundle args, Fragment target, Integer requestCode) {
        // With null args the fragment keeps any arguments it already had.
        if (args != null) {
            fragment.setArguments(args);
        }
        if (target != null) {
            // A null request code becomes 0.
            fragment.setTargetFragment(target, requestCode == null ? 0 : requestCode);
        }
        // getId() is this screen's container, so the new screen takes this one's place, and
        // addToBackStack lets Back bring this screen back.
        getParentFragmentManager().beginTransaction().replace(getId(), fragment).addToBackStack(null).commit();
    }

    public void navigateToClass(Class<? extends Fragment> fragmentClass, Bundle args) {
        // The fragment is built by class name through the manager's FragmentFactory and opens with
        // no target, so its result can only reach a parent screen.
        navigateTo(getParentFragmentManager().getFragmentFactory().instantiate(requireContext().getClassLoader(), fragmentClass.getName()), args, null, null);
    }

    public void replaceFragment(Class<? extends Fragment> fragmentClass) {
        navigateToClass(fragmentClass, null);
    }

    /**
     * Closes this screen and gives its result: to the target of navigateTo (onFragmentResult),
     * else to the parent screen (onSubFragmentResult).
     */
    public void finishWithResult(int resultCode, Intent data) {
        // Target, request code and parent are read before the pop is requested, so they describe
        // this screen as it was opened.
        Fragment target = getTargetFragment();
        int requestCode = getTargetRequestCode();
        Fragment parent = getParentFragment();
        getParentFragmentManager().popBackStack();
        // The target takes priority over the parent, and the result is dropped when neither is a
        // MujiBaseFragment. The parent gets resultCode before requestCode and only the extras of
        // data, or null when data is null.
        if (target instanceof MujiBaseFragment) {
            ((MujiBaseFragment) target).onFragmentResult(requestCode, resultCode, data);
        } else if (parent instanceof MujiBaseFragment) {
            ((MujiBaseFragment) parent).onSubFragmentResult(resultCode, requestCode, data == null ? null : data.getExtras());
        }
    }

    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSubFragmentResult(int resultCode, int requestCode, Bundle data) {
    }

    /** Builds this screen's view again (and so loads its data again). */
    public void reload() {
        FragmentManager manager = getParentFragmentManager();
        // commitNow runs both steps at once, so the view is destroyed and onCreateView runs again
        // immediately; neither transaction goes on the back stack.
        manager.beginTransaction().detach(this).commitNow();
        manager.beginTransaction().attach(this).commitNow();
    }

    @Override
    public void onNetworkRetry(String url) {
        // The url is not needed here: the whole screen is rebuilt, so a screen that starts its
        // load in onCreateView, such as the coupon list, loads again.
        reload();
    }

    /** The user leaves this screen: the keyboard goes. */
    public void onLeaveScreen() {
        // The keyboard is hidden only when the activity derives from BaseActivity; otherwise
        // nothing happens.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).hideSoftKeyboard();
        }
    }

    /** The header's help button (MainActivity). */
    public void openHelpPage() {
    }

    /** A visitor is a user with no registered account (no barcode number stored). */
    public boolean isVisitor() {
        // A missing key and an empty stored value both count as a visitor.
        return TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("barcodeNo", ""));
    }

    // ---- dialogs ----

    public void showErrorDialog(String title, String message) {
        // Every error and message variant ends here, as dialog id 0 with this screen as target,
        // shown in the same fragment manager as this screen.
        AlertDialogFragment.create(this, 0, title, message).showDialog(getParentFragmentManager());
    }

    public void showError(String message) {
        showErrorDialog(null, message);
    }

    public void showErrorMessage(String message) {
        showErrorDialog(null, message);
    }

    public void showMessage(String message) {
        showErrorDialog(null, message);
    }

    /** The network dialog; its retry calls onNetworkRetry(url). */
    public void showNetworkError(String url) {
        // The url is handed to the dialog so its retry can pass it back to onNetworkRetry.
        NetworkAlertDialogFragment.newInstance(this, url).show(getParentFragmentManager(), "NetworkAlertDialogFragment");
    }

    /** A dialog button of AlertDialogFragment shown with this screen as target. */
    public void onAlertDialogButtonClick(int dialogId, int buttonId) {
    }

    /** The stored barcode large, at full screen brightness. */
    public void showBarcodeDetail() {
        Context context = requireContext();
        String barcodeNo = PreferenceManager.getDefaultSharedPreferences(context).getString("barcodeNo", "");
        ImageView image = new ImageView(context);
        // The barcode is as wide as the screen and a third as high; a display 1080 pixels wide
        // gives 1080 by 360.
        image.setImageBitmap(UrlUtils.createBarcode(barcodeNo, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().widthPixels / 3));
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(barcodeNo).setView(image)
                .setPositiveButton(android.R.string.ok, null).show();
        // The dialog's window exists only after show(), so the brightness is set afterwards, and
        // it applies to that window rather than the activity's.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        dialog.getWindow().setAttributes(params);
    }

    // ---- header: MainActivity's action bar and ModalActivity's toolbar share header.xml ----

    public void setupActionBar() {
        // A subclass that overrides this method replaces the whole chain, so its onSetupActionBar
        // and onSetupToolbar no longer run.
        onSetupActionBar();
    }

    public void onSetupActionBar() {
        onSetupToolbar();
    }

    public void onSetupToolbar() {
    }

    private View header(int id) {
        // Header views are looked up in the whole activity, so every screen in it shares them; the
        // result is null while the screen is detached.
        return getActivity() == null ? null : getActivity().findViewById(id);
    }

    private void showHeaderView(int id, View.OnClickListener listener) {
        View view = header(id);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            // A null listener leaves the view's existing click listener in place.
            if (listener != null) {
                view.setOnClickListener(listener);
            }
        }
    }

    /** Header back to plain: no title, no back, help or done button. */
    public void resetActionBar() {
        setActionBarTitle("", "");
        // Only the title and these three buttons are cleared; the header itself keeps its
        // visibility.
        for (int id : new int[]{R.id.buttonBack, R.id.actionbar_right_button, R.id.actionbar_done_button}) {
            View view = header(id);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    public void showActionBar() {
        showHeaderView(R.id.header, null);
    }

    public void setActionBarTitle(String title, String contentDescription) {
        TextView view = (TextView) header(R.id.toolbar_title);
        if (view != null) {
            view.setText(title);
            view.setContentDescription(contentDescription);
        }
    }

    public void setHeaderTitle(String title, String contentDescription) {
        setActionBarTitle(title, contentDescription);
    }

    public void showActionBackButton() {
        // Back goes through the activity's back handling, which pops this screen off the back
        // stack or closes the activity.
        showHeaderView(R.id.buttonBack, v -> requireActivity().onBackPressed());
    }

    /** The done button ends the editing: the screen closes. */
    public void showActionDoneButton() {
        showHeaderView(R.id.actionbar_done_button, v -> {
            // The keyboard is hidden before going back, so it does not stay over the previous
            // screen.
            onLeaveScreen();
            requireActivity().onBackPressed();
        });
    }

    /** The toolbar (ModalActivity's header) keeps its back button. */
    public void resetToolbar() {
        resetActionBar();
        // After the reset the back button shows again and keeps the listener it had before.
        showHeaderView(R.id.buttonBack, null);
    }

    public void setToolbarTitle(String title, String contentDescription) {
        setActionBarTitle(title, contentDescription);
    }

    public void showToolbar() {
        showActionBar();
    }

    // ---- page views (web screens) ----

    /** A web page finished loading: it is this screen's page now, and the screen is ready. */
    public void onWebPageLoaded(Context context, String url) {
        // The loaded url replaces pageUrl before the onPageReady hook runs.
        pageUrl = url;
        onPageReady();
    }

    public void onPageReady() {
    }

    public void clearPageInfo() {
        pageTitle = null;
        pageUrl = null;
    }

    /** Page info starts from the screen's header title. */
    public void preparePageInfo() {
        View title = header(R.id.toolbar_title);
        // With no title view the title becomes an empty string rather than null.
        pageTitle = title instanceof TextView ? ((TextView) title).getText().toString() : "";
    }

    /** A non-empty title replaces the prepared one. */
    public void setPageInfo(String title, String url) {
        if (!TextUtils.isEmpty(title)) {
            pageTitle = title;
        }
        // The url is always replaced, even by null, while an empty title keeps the earlier one.
        pageUrl = url;
    }

    public void sendPageInfo() {
        // Title and url are sent as they stand, so preparePageInfo or setPageInfo has to run first
        // or null values go out.
        new PageTracker(getContext()).track(getActivity(), pageTitle, new ScreenTrackingParams().put("url", pageUrl));
    }

    public void onProductListPage() {
    }

    public void onOtherListPage() {
    }
}
