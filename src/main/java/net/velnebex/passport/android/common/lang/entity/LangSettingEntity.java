/*
 * Plain data holder for one language setting: its locale parts, a sort order and a force-default
 * flag.
 */
package net.velnebex.passport.android.common.lang.entity;

/**
 * One entry of the application_lang_setting JSON array.
 */
public class LangSettingEntity {
    public String language;
    public String country;
    public String variant;
    public int orderBy;
    public boolean isForceDefaultLang;

}
