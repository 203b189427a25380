/*
 * Holds one request's form fields in insertion order. RequestExecutor.encode keeps that order when
 * it joins the fields into the POST body.
 */
package app.shared.base.core.request;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The form parameters of one API request. RequestFactory fills in the member's identity; callers
 * add their own fields.
 */
public class DataRequest {
    public final Map<String, String> params = new LinkedHashMap<>();
}
