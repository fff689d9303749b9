/*
 * verifyPurchase first rejects empty input, then turns the base64 key into a PublicKey, and then
 * checks the signature over the JSON. Missing data or a signature that does not match gives false.
 * A key that cannot be decoded or parsed throws IOException instead, so callers must handle both
 * outcomes.
 */
package com.rennoto.plugin.iap.android;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase's JSON was signed by the store with the key whose public half the
 * game holds (base64 of an X.509 RSA key; signatures are SHA1withRSA, base64).
 */
public class Security {
    private static final String TAG = "IABUtil/Security";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
            throws IOException {
        // TextUtils.isEmpty is true for null as well as "", so any missing piece returns false
        // before any decoding or crypto work is done.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey)
                || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }

        // The key is parsed on every call; a malformed key escapes as IOException here rather than
        // becoming false.
        PublicKey key = generatePublicKey(base64PublicKey);
        return verify(key, signedData, signature);
    }

    private static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            // Base64.decode throws IllegalArgumentException on bad base64, so it is caught
            // together with the KeyFactory errors and wrapped in one IOException.
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new IOException("Invalid public key: " + e.getMessage(), e);
        }
    }

    private static boolean verify(PublicKey publicKey, String signedData, String signature) {
        try {
            // Bad base64 in the signature lands in the catch below and gives false, the same
            // result as a signature that does not match.
            byte[] signatureBytes = Base64.decode(signature, Base64.DEFAULT);
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(publicKey);
            // The signature covers the exact bytes of the JSON, so the string must arrive
            // unchanged; getBytes uses the default charset, which is UTF-8 on Android.
            verifier.update(signedData.getBytes());
            if (!verifier.verify(signatureBytes)) {
                Log.w(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            Log.w(TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}
