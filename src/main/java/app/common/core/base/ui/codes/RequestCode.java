/*
 * Request codes for the settings screen's login screen and the three unlink dialogs, each with a
 * name; getCode and getRequestName read them.
 */
package app.common.core.base.ui.codes;

/**
 * Request codes of the screens' dialogs and sub-screens, each with the name its request is logged under.
 */
public enum RequestCode {
	LOGIN(100, "login"),
	UNLINK_DIALOG_FACE_BOOK(101, "unlink_facebook"),
	UNLINK_DIALOG_GOOGLE(102, "unlink_google"),
	UNLINK_DIALOG_APPLE(103, "unlink_apple");

	private final int code;
	private final String requestName;

	RequestCode(int code, String requestName) {
		this.code = code;
		this.requestName = requestName;
	}

	public int getCode() {
		return code;
	}

	public String getRequestName() {
		return requestName;
	}
}
