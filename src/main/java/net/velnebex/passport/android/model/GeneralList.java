/*
 * Parses the item array into GeneralItem objects, picks the version in force by date, and travels
 * between components as a parcel of each item's raw JSON. Reading the parcel wraps those strings
 * in a new items object and runs the same constructor, so every field is parsed again the same
 * way.
 */
package net.velnebex.passport.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The terms-of-use versions of an agreement API answer ("items": [{version, applyDate
 * (yyyy-MM-dd), description, checklist}, ...]). Parcelable: a forced agreement carries it in its
 * intent.
 */
public class GeneralList implements Parcelable {
    public List<GeneralItem> items = new ArrayList<>();

    public GeneralList(JSONObject json) throws JSONException {
        // A missing items array gives an empty list, not an error.
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(new GeneralItem(array.getJSONObject(i)));
        }
    }

    /** The version in force today: the latest applyDate that is not after today; null if none. */
    public GeneralItem getCurrentItem() {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        GeneralItem current = null;
        for (GeneralItem item : items) {
            // Plain string comparison works because yyyy-MM-dd has a fixed width with the largest
            // unit first, so text order equals date order. Among the items not after today the
            // latest date wins, and on a tie the first item stays.
            if (item.applyDate.compareTo(today) <= 0
                    && (current == null || item.applyDate.compareTo(current.applyDate) > 0)) {
                current = item;
            }
        }
        return current;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (GeneralItem item : items) {
            dest.writeString(item.json);
        }
    }

    public static final Creator<GeneralList> CREATOR = new Creator<GeneralList>() {
        @Override
        public GeneralList createFromParcel(Parcel in) {
            try {
                JSONArray array = new JSONArray();
                // Reads the count written first, then that many JSON strings, in the order they
                // were written.
                for (int i = in.readInt(); i > 0; i--) {
                    array.put(new JSONObject(in.readString()));
                }
                return new GeneralList(new JSONObject().put("items", array));
            } catch (JSONException e) {
                // Bad JSON in a parcel is rethrown unchecked because createFromParcel cannot throw
                // a checked exception.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public GeneralList[] newArray(int size) {
            return new GeneralList[size];
        }
    };
}
