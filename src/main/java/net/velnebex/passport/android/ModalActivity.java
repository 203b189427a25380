/*
 * Hosts one fragment chosen by the caller in its own activity. The menu button is hidden and the
 * toolbar's back button is routed to the normal back press.
 */
package net.velnebex.passport.android;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.shared.base.core.BaseActivity;

import net.velnebex.passport.android.us.R;

/**
 * Shows one screen: the fragment class in the "fragmentClass" extra (a Class), with the intent's
 * extras as its arguments, under a toolbar with a back button.
 */
public class ModalActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modal);
        findViewById(R.id.actionbar_menu_button).setVisibility(View.GONE);
        View back = findViewById(R.id.buttonBack);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(v -> onBackPressed());
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            // Precondition: the caller sets this extra, as MainActivity.openModal does, and it
            // names a Fragment subclass.
            Class<?> fragmentClass = (Class<?>) getIntent().getSerializableExtra("fragmentClass");
            Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), fragmentClass.getName());
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.modal_container, fragment).commit();
        }
    }
}
