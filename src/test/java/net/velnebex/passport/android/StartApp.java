/*
 * Follows the app from its launcher entry through every activity it starts, driving the screens as
 * a user would. It then captures the last screen as a PNG and prints its visible texts. The start
 * loop builds each activity from the intent the previous one started. It calls settle() after
 * every build and click so that HTTP answers arrive and their main-thread work runs. With the
 * "agree" property it calls tick() and the agree/next buttons. drawChart() runs the card's chart
 * animation to its end before the capture, and printTexts() walks the decor view and then any
 * showing dialog.
 */
package net.velnebex.passport.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import androidx.fragment.app.Fragment;

import f.a.a.a.c0.PieChartRenderer;

import apistub.ApiServer;

import net.velnebex.passport.android.us.R;
import net.velnebex.passport.android.view.fragment.membershipcard.MembershipCardFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start (README): the API stand-in on localhost:18080, then the launcher activity
 * started as a phone's launcher would, on to each activity it starts (-Dagree=true ticks the terms'
 * checklist and taps the agree and continue buttons). Leaves target/start-screen.png and prints the screen's visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // The server is not stopped here; it serves the app until the test ends.
        ApiServer.start(18080);
        // As a launcher finds the app's entry: the activity that answers MAIN/LAUNCHER.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity that answers the launcher intent in the app's manifest; get(0)
        // throws if no activity declares MAIN/LAUNCHER.
        ActivityInfo entry = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo;
        // Giving the intent an explicit component is what lets the loop's getComponent() check
        // pass on the first step.
        intent.setClassName(entry.packageName, entry.name);
        Activity activity = null;
        // The loop stops after 8 activities, when an activity starts nothing, or when it starts an
        // intent with no component; the cap ends a chain of screens that keep starting each other.
        for (int step = 0; step < 8 && intent != null && intent.getComponent() != null; step++) {
            // The class comes from the intent's component name; asSubclass throws
            // ClassCastException if that class is not an Activity.
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            settle();
            // Boolean.getBoolean is true only when the system property "agree" is set to "true";
            // without it the run just observes the first screens.
            if (Boolean.getBoolean("agree")) {
                tick(activity.getWindow().getDecorView());
            }
            // Agree is tried before next step, so a screen that enables next step only after
            // agreeing still advances. A button that is hidden or still disabled is skipped.
            for (int id : new int[]{R.id.button_agree, R.id.next_step_button}) {
                View button = activity.findViewById(id);
                if (Boolean.getBoolean("agree") && button != null && button.isShown() && button.isEnabled()) {
                    button.performClick();
                    settle();
                }
            }
            // The intent the current screen started becomes the next step. `activity` keeps the
            // last one built, which is the screen that gets captured.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        // Runs the chart animation first so the captured card shows its finished chart rather than
        // the first frame.
        drawChart(activity);
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size under the @Config qualifiers, about
        // 411×2 by 731×2 pixels at xhdpi density.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Relative to the working directory; mkdirs does nothing if the folder exists.
        new java.io.File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " (target/start-screen.png)");
        printTexts(screen);
        // A dialog has its own window, so its texts are not under the activity's decor view and
        // are printed separately.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    /** Robolectric has no GL thread: draws the card's chart frames as the device's GLSurfaceView would. */
    static void drawChart(Activity activity) {
        // Only a FragmentActivity has a support fragment manager; any other screen is captured
        // without chart drawing.
        if (!(activity instanceof androidx.fragment.app.FragmentActivity)) {
            return;
        }
        // Looks two levels down: the activity's top fragments, such as the nav host, and then
        // their children, where the card fragment sits.
        for (Fragment host : ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            for (Fragment screen : host.getChildFragmentManager().getFragments()) {
                if (screen instanceof MembershipCardFragment) {
                    // A GL10 whose every method returns null. The renderer's GL calls then do
                    // nothing, and only its mile counting advances.
                    GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (p, m, a) -> null);
                    PieChartRenderer renderer = ((MembershipCardFragment) screen).pieChartRenderer;
                    // Each frame moves currentMile toward targetMile; the loop ends when the
                    // target is reached, or after 5000 frames if it never is.
                    for (int i = 0; i < 5000 && renderer.currentMile < renderer.targetMile; i++) {
                        renderer.onDrawFrame(gl);
                    }
                    // Advances the looper's clock by two seconds so delayed UI tasks, such as work
                    // posted once the chart has drawn, run before the capture.
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
                }
            }
        }
    }

    /** Runs the main looper while the app's HTTP calls answer. */
    static void settle() throws InterruptedException {
        // 40 rounds of 50 ms give background HTTP threads about two seconds of real time; each
        // idle delivers what they posted to the main thread.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Ticks every box of the checklist, as the user would before agreeing. */
    static void tick(View view) {
        // A click toggles the box, so only unchecked boxes are clicked; a box that is already
        // checked stays checked.
        if (view instanceof CheckBox && !((CheckBox) view).isChecked()) {
            view.performClick();
        }
        // Depth-first over the view tree; the loop condition is false for views that are not
        // ViewGroups, so leaves end the recursion.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            tick(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * Prints the non-empty text of every shown TextView, depth-first. Buttons and EditTexts are
     * TextViews, so their labels print too.
     */
    static void printTexts(View view) {
        // isShown() is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
