/*
 * STAND-IN for com.uecc.UEccUtility, a JNI wrapper of the micro-ecc library that can't be had.
 * jniVerify really verifies an ECDSA signature, handing on to Bouncy Castle. A 40-byte signature
 * (r, s of 20 bytes each) is micro-ecc's secp160r1; the public key is micro-ecc's raw x||y (40 bytes).
 * Returns 1 for a valid signature, 0 otherwise (bad key, bad signature, wrong sizes).
 */
package com.uecc;

import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;

public class UEccUtility {

    private static final X9ECParameters CURVE = SECNamedCurves.getByName("secp160r1");

    public int jniVerify(byte[] publicKey, byte[] hash, byte[] signature) {
        if (publicKey == null || hash == null || signature == null
                || publicKey.length != 40 || signature.length != 40) {
            return 0;
        }
        try {
            byte[] point = new byte[41];
            point[0] = 4; // uncompressed
            System.arraycopy(publicKey, 0, point, 1, 40);
            ECDomainParameters domain = new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH());
            ECDSASigner signer = new ECDSASigner();
            signer.init(false, new ECPublicKeyParameters(domain.getCurve().decodePoint(point), domain));
            BigInteger r = new BigInteger(1, Arrays.copyOfRange(signature, 0, 20));
            BigInteger s = new BigInteger(1, Arrays.copyOfRange(signature, 20, 40));
            return signer.verifySignature(hash, r, s) ? 1 : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
