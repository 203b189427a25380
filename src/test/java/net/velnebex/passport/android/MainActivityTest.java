/*
 * Starts MainActivity with a MAIN/LAUNCHER intent under Robolectric, against a local ApiServer,
 * and checks where it leads. With empty preferences the activity finishes itself and starts
 * AgreementActivity. With the agreement preferences and a registered barcode number it shows the
 * membership card. From there, each drawer entry leads somewhere different: user settings in the
 * nav host, the link information screen through ModalActivity, and barcode scanning through a
 * started intent. Each test starts its own server in setUp and stops it in tearDown, so every test
 * can bind the same port 18080.
 */
package net.velnebex.passport.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.view.GravityCompat;

import apistub.ApiServer;

import net.velnebex.passport.android.fragment.other.SignUpSettingsFragment;
import net.velnebex.passport.android.fragment.search.product.ScanBarcodeFragment;
import net.velnebex.passport.android.us.R;
import net.velnebex.passport.android.view.fragment.hamburger.UserSettingsFragment;
import net.velnebex.passport.android.view.fragment.membershipcard.MembershipCardFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    ApiServer server;

    @Before
    public void setUp() throws Exception {
        // Port 18080 is fixed, so tearDown has to stop this server before the next test starts
        // one.
        server = ApiServer.start(18080);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static MainActivity launch() {
        // The action and category match what a launcher sends, but setClass names MainActivity
        // directly instead of resolving it.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup() drives the activity through create, start, resume and visible before it is
        // returned.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs the work posted to the main looper during startup, such as a redirect or the first
        // navigation, so the tests see the settled state.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void notAgreedOpensTheAgreementScreen() {
        MainActivity activity = launch();
        // With no "isAgree" flag the activity finishes itself, and the agreement screen is the
        // first intent in the shadow's queue of started activities.
        assertTrue(activity.isFinishing());
        assertEquals(AgreementActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void agreedShowsTheCardAndTheDrawerOpensTheThreeScreens() {
        // These three keys mark the terms as agreed and tie the app to a newly registered account;
        // commit() writes synchronously, so launch() already reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isAgree", true).putString("mujiPassportTermOfUseVersion", "2.0").putString("barcodeNo", server.register("").barcodeNo).commit();
        MainActivity activity = launch();
        // The nav controller's starting destination is the membership card, and the primary
        // navigation fragment is that card.
        assertEquals(R.id.membership_card_fragment, activity.getNavHost().getNavController().getCurrentDestination().getId());
        assertTrue(activity.getNavHost().getChildFragmentManager().getPrimaryNavigationFragment() instanceof MembershipCardFragment);

        activity.findViewById(R.id.actionbar_menu_button).performClick();
        // Idling after each click lets the drawer open and the fragment transaction run before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
        activity.findViewById(R.id.drawer_user_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getNavHost().getChildFragmentManager().findFragmentById(R.id.nav_host_fragment) instanceof UserSettingsFragment);

        activity.findViewById(R.id.drawer_link_information).performClick();
        // This entry starts another activity rather than navigating, so the test builds
        // ModalActivity itself from the captured intent.
        Intent linkInformation = shadowOf(activity).getNextStartedActivity();
        ModalActivity modal = Robolectric.buildActivity(ModalActivity.class, linkInformation).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(modal.getSupportFragmentManager().findFragmentById(R.id.modal_container) instanceof SignUpSettingsFragment);

        activity.findViewById(R.id.drawer_scan_barcode).performClick();
        // The scan entry does not name the screen by intent class; it passes ScanBarcodeFragment
        // in the "fragmentClass" extra for ModalActivity to show.
        assertEquals(ScanBarcodeFragment.class, shadowOf(activity).getNextStartedActivity().getSerializableExtra("fragmentClass"));
    }
}
