/*
 * Chainable builder of ordered screen-view parameters for PageTracker.
 */
package app.common.core.base.model.tracking;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters sent with a screen view (such as the page's URL).
 */
public class ScreenTrackingParams {
    /**
     * A LinkedHashMap keeps the order of the put calls, so the logged parameters appear in that
     * order.
     */
    public final Map<String, String> params = new LinkedHashMap<>();

    public ScreenTrackingParams put(String key, String value) {
        params.put(key, value);
        return this;
    }
}
