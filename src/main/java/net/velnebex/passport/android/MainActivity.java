/*
 * Decides where a launch goes and then hosts the main screens. onCreate first checks the stored
 * agreement flag and leaves for the agreement screen when it is unset. Otherwise it builds the
 * navigation graph, wires the drawer entries and asks the server for the terms version, whose
 * answer can still replace this activity. The login prompt answers through onDialogResult, and the
 * login screen's result comes back through onActivityResult, which broadcasts it to the registered
 * screens.
 */
package net.velnebex.passport.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.shared.base.core.BaseActivity;
import app.shared.base.core.api.AgreementRequest;
import app.shared.base.core.api.Cancellable;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.dialog.AlertDialogFragment;
import net.velnebex.passport.android.fragment.other.SignUpSettingsFragment;
import net.velnebex.passport.android.fragment.search.product.ScanBarcodeFragment;
import net.velnebex.passport.android.model.GeneralItem;
import net.velnebex.passport.android.us.R;
import net.velnebex.passport.android.view.fragment.hamburger.UserSettingsFragment;
import net.velnebex.passport.android.view.helper.CustomNavHostFragment;

import org.json.JSONObject;

/**
 * The launcher. A user who has not agreed to the terms yet goes to AgreementActivity, an agreed one
 * whose terms have a newer version in force to its forced agreement; otherwise the nav host shows
 * the membership card (the intent's extras are its arguments), and the drawer opens user settings
 * (in the nav host), link information and barcode scan (in ModalActivity).
 */
public class MainActivity extends BaseActivity implements AlertDialogFragment.DialogResultListener {
    public static final int REQUEST_LOGIN_PROMPT = 300;
    /**
     * Request code under which the link information screen is started for a login result;
     * onActivityResult matches it.
     */
    public static final int REQUEST_LOGIN = 301;
    /** The mode of onLoginResult for a finished login. */
    public static final int LOGIN_MODE_RESULT = -100;

    /**
     * Set in onCreate only on the agreed path; every drawer method assumes it is set.
     */
    public DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing flag counts as not agreed, so a fresh install always goes to the agreement
        // first. The intent's extras go along so the detour does not lose them. Returning skips
        // the layout setup on an activity that is already finishing.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isAgree", false)) {
            startActivity(new Intent(this, AgreementActivity.class).putExtras(getIntent()));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        drawerLayout = findViewById(R.id.drawer_layout);
        getNavHost().getNavController().setGraph(R.xml.nav_graph, getIntent().getExtras());

        findViewById(R.id.actionbar_menu_button).setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START, false));
        findViewById(R.id.drawer_user_settings).setOnClickListener(v -> openInNavHost(UserSettingsFragment.class));
        findViewById(R.id.drawer_link_information).setOnClickListener(v -> openModal(SignUpSettingsFragment.class, 0));
        findViewById(R.id.drawer_scan_barcode).setOnClickListener(v -> openModal(ScanBarcodeFragment.class, 0));
        // Runs last, after the card screen is set up, so a mismatch found later still finishes
        // this activity.
        checkTermsVersion();
    }

    /** A newer terms version in force than the agreed one starts the forced agreement; an error stays on the card. */
    public void checkTermsVersion() {
        AgreementRequest termsRequest = new AgreementRequest(getApplicationContext());
        termsRequest.callback = new Cancellable.Callback() {
            @Override
            public void onError(int errorCode) {
            }

            @Override
            public void onFailure(Cancellable<?> request) {
            }

            @Override
            public void onSuccess(JSONObject json) {
                GeneralItem item = termsRequest.getResult().getCurrentItem();
                // A user with no stored version gets the empty default, which differs from any
                // non-empty current version, so that user also goes to the forced agreement. A
                // null current item keeps the card.
                String agreed = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("mujiPassportTermOfUseVersion", "");
                if (item != null && !item.version.equals(agreed)) {
                    // Carries the launch extras on, together with the forced flags and the fetched
                    // terms list.
                    startActivity(new Intent(MainActivity.this, AgreementActivity.class).putExtras(getIntent())
                            .putExtra("forcedAgreement", true).putExtra("generalList", termsRequest.getResult())
                            .putExtra("needsShowForcedAgreementDialog", true));
                    finish();
                }
            }
        };
        termsRequest.execute();
    }

    public CustomNavHostFragment getNavHost() {
        return (CustomNavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    /** Shows a screen over the current one in the nav host; back returns. */
    public void openInNavHost(Class<? extends Fragment> fragmentClass) {
        closeDrawer();
        // Uses the nav host's child fragment manager with the nav host's own view id as the
        // container, so the new screen replaces whatever the nav host shows.
        getNavHost().getChildFragmentManager().beginTransaction().replace(R.id.nav_host_fragment, fragmentClass, null).addToBackStack(null).commit();
    }

    /** Opens a screen in ModalActivity (for a result when requestCode is not 0). */
    public void openModal(Class<? extends Fragment> fragmentClass, int requestCode) {
        closeDrawer();
        // Passes the Class itself as a Serializable extra; ModalActivity reads it back under the
        // same key.
        Intent intent = new Intent(this, ModalActivity.class).putExtra("fragmentClass", fragmentClass);
        // 0 marks a plain start and is what the drawer entries use. The login prompt path uses
        // REQUEST_LOGIN so that its result reaches onActivityResult.
        if (requestCode != 0) {
            startActivityForResult(intent, requestCode);
        } else {
            startActivity(intent);
        }
    }

    /** Drawer swipe on or off; the header's menu button opens it either way. */
    public void setDrawerEnabled(boolean enabled) {
        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START, false);
    }

    /** A visitor is asked to log in; yes opens link information, where the login is made. */
    public void showLoginPrompt() {
        // No target fragment is given, so the dialog's answer falls to this activity through
        // DialogResultListener.
        AlertDialogFragment.create(null, REQUEST_LOGIN_PROMPT, getString(R.string.login_prompt_title), getString(R.string.login_prompt_message))
                .showDialog(getSupportFragmentManager());
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode) {
        // Only the prompt's OK calls this, because the dialog has just one button, so resultCode
        // needs no check.
        if (requestCode == REQUEST_LOGIN_PROMPT) {
            openModal(SignUpSettingsFragment.class, REQUEST_LOGIN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOGIN) {
            // The result comes before onResume, where the screens listen again: deliver it after.
            new Handler(Looper.getMainLooper()).post(() -> MujiApplication.notifyLoginResult(LOGIN_MODE_RESULT, requestCode, resultCode, data == null ? null : data.getExtras()));
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first, so back closes the drawer instead of leaving
        // the screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }
}
