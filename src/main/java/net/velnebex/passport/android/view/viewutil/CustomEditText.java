/*
 * A TextInputEditText subclass that adds no behaviour of its own. Its three constructors pass
 * straight to the matching super constructors, so layouts can inflate it with or without a style
 * attribute.
 */
package net.velnebex.passport.android.view.viewutil;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

/**
 * The app's text field, placed inside a TextInputLayout by the layouts.
 */
public class CustomEditText extends TextInputEditText {

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
