/*
 * Reads every field once in the constructor with the JSON opt getters, so a missing or mistyped
 * field gives 0 or an empty string instead of throwing. Nothing is checked or refreshed
 * afterwards. Stage pairs each chart stage with an RGBA array in the 0 to 1 range.
 */
package f.a.a.a.y;

import org.json.JSONObject;

/**
 * The member's account as the account API answers it: miles and stage for the card, profile for
 * the user settings, SNS link ids for the link settings. Missing fields read as empty or 0.
 */
public class MembershipCardInfo {
    /** Stages of the mile chart, with the colour each is drawn in. */
    public enum Stage {
        BASE(0.80f, 0.78f, 0.74f),
        BASIC(0.50f, 0.10f, 0.10f);

        private final float[] color;

        Stage(float r, float g, float b) {
            // Alpha is always 1, so stage colours are always opaque.
            color = new float[]{r, g, b, 1f};
        }

        /** RGBA for OpenGL, each 0..1. */
        public float[] getOpenGlColor() {
            // Returns a copy, so a caller that changes or keeps the array cannot alter the stage's
            // own colour.
            return color.clone();
        }
    }

    public long mile;
    public long nextStageMile;
    /** The stage's lower bound; -1 when the stage has no range (the top stage). */
    public long stageBaseMile;
    public int stageNo;
    public String stageCode;
    public String userName;
    public int followShopCount;
    public String gender;
    /** yyyyMMdd, or empty. */
    public String birthday;
    public String nickName;
    public String iconUrl;
    public String facebookLinkId;
    public String googleLinkId;
    public String appleLinkId;

    public MembershipCardInfo(JSONObject json) {
        mile = json.optLong("mile");
        nextStageMile = json.optLong("nextStageMile");
        // optLong gives 0 when the field is missing, so -1 appears only when the answer sends it.
        stageBaseMile = json.optLong("stageBaseMile");
        stageNo = json.optInt("stageNo");
        stageCode = json.optString("stageCode");
        userName = json.optString("userName");
        followShopCount = json.optInt("followShopCount");
        gender = json.optString("gender");
        birthday = json.optString("birthday");
        nickName = json.optString("nickName");
        iconUrl = json.optString("iconUrl");
        facebookLinkId = json.optString("facebookLinkId");
        googleLinkId = json.optString("googleLinkId");
        appleLinkId = json.optString("appleLinkId");
    }

    public boolean hasUserIcon() {
        // optString never returns null, so iconUrl is empty only when "iconUrl" is missing or
        // empty in the answer.
        return !iconUrl.isEmpty();
    }
}
