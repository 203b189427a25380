/*
 * Checks a 112-character hex serial key. It splits the key into its first 32 characters as the
 * message and the remaining 80 as the signature, hashes the message with SHA-256, and passes both
 * to the shared native ECC verifier.
 */
package app.ble.link;

import com.uecc.UEccUtility;

import java.security.MessageDigest;

/**
 * シリアルキー検証
 */
@SuppressWarnings("unused")
public class SerialKeyVerifier {

    //-----------------------------------------------------------------------------

    public static UEccUtility eccUtility = new UEccUtility();

    //-----------------------------------------------------------------------------

    /**
     * シリアルキーを検証する。
     * @param serialKey シリアルキー(16進文字列)
     * @return 結果
     */
    public static boolean verify(String serialKey) {
        if (serialKey == null || serialKey.length() != 112) {
            return false;
        }
        // Any exception, such as malformed hex, gives false, as does a zero result from jniVerify.
        try {
            byte[] publicKey = ByteUtils.fromHex("");
            byte[] message = ByteUtils.fromHex(serialKey.substring(0,32));
            byte[] signature = ByteUtils.fromHex(serialKey.substring(32));
            byte[] hash = MessageDigest.getInstance("SHA256").digest(message);
            return eccUtility.jniVerify(publicKey,hash,signature) != 0;
        } catch (Exception e) {
            return false;
        }
    }
}
