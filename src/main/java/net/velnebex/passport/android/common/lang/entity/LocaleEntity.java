/*
 * Plain data holder for a locale's language, country and variant.
 */
package net.velnebex.passport.android.common.lang.entity;

/**
 * A locale stored as JSON (pinpointLocaleInfo).
 */
public class LocaleEntity {
    public String language;
    public String country;
    public String variant;
}
