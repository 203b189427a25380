/*
 * Pairs a serial key string with a Context. The constructor throws IllegalArgumentException for
 * any key that SerialKeyVerifier.verify rejects.
 */
package app.ble.link;

import android.content.Context;

/**
 * シリアルキークラス
 */
public class SerialKey {
    public String serialKey;
    public Context context;

    //-----------------------------------------------------------------------------

    public SerialKey(Context context, String serialKey) {
        if (!SerialKeyVerifier.verify(serialKey)) {
            throw new IllegalArgumentException("Invalid SerialKey");
        }
        this.serialKey = serialKey;
        this.context = context;
    }
}
