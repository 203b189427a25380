package net.velnebex.passport.android.view.helper;

import androidx.navigation.fragment.NavHostFragment;

/**
 * MainActivity's nav host (R.id.nav_host_fragment); getNavController() gives its NavController.
 */
public class CustomNavHostFragment extends NavHostFragment {
}
