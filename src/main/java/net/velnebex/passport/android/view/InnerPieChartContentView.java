/*
 * Builds its content in code: a centred vertical area holding a large mile number above a fixed
 * label, created gone so it takes no space. The card screen gets the area through
 * getInnerContentArea to show it, and sets the number through setCurrentMile.
 */
package net.velnebex.passport.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.velnebex.passport.android.us.R;

import java.text.NumberFormat;

/**
 * The content in the hole of the card's mile chart: the member's miles over a "miles" label. The
 * inner area starts hidden; the card screen shows it once the chart has a mile to show.
 */
public class InnerPieChartContentView extends LinearLayout {
    private final LinearLayout innerContentArea;
    private final TextView mileView;

    public InnerPieChartContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        innerContentArea = new LinearLayout(context);
        innerContentArea.setOrientation(VERTICAL);
        innerContentArea.setGravity(Gravity.CENTER);
        innerContentArea.setVisibility(View.GONE);
        mileView = new TextView(context);
        // The size is in sp, so the number scales with the user's font size setting.
        mileView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        TextView label = new TextView(context);
        label.setText(R.string.membership_card_miles);
        innerContentArea.addView(mileView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        innerContentArea.addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(innerContentArea);
    }

    public View getInnerContentArea() {
        return innerContentArea;
    }

    public void setCurrentMile(long mile) {
        // Uses the default locale's grouping, so 12345 shows as "12,345" in an English locale.
        mileView.setText(NumberFormat.getIntegerInstance().format(mile));
    }
}
