/*
 * Base class of the app's activities; it adds one helper to AppCompatActivity that hides the soft
 * keyboard.
 */
package app.shared.base.core;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's activities.
 */
public class BaseActivity extends AppCompatActivity {
    /** Hides the soft keyboard of the focused view, if any. */
    public void hideSoftKeyboard() {
        // Without a focused view there is no window token to pass, so nothing is done.
        View focus = getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
