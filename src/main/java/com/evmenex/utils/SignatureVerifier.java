/*
 * Checks an RSA signature over a string. verify rejects empty inputs, decodePublicKey turns a
 * Base64 X.509 key into a PublicKey, and verifyWithKey checks a Base64 SHA1withRSA signature over
 * the text's bytes.
 */
package com.evmenex.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class SignatureVerifier {

    /**
     * Key-format errors become IOException and a missing RSA provider becomes RuntimeException;
     * the IllegalArgumentException that Base64.decode throws on malformed input is not caught
     * here.
     */
    public static PublicKey decodePublicKey(String base64PublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification: " + e;
            throw new IOException(msg);
        }
    }

    public static boolean verify(String key, String signedData, String signature) throws IOException {     
        // Any null or empty argument returns false before the key is decoded.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(key) || TextUtils.isEmpty(signature)) {
            return false;
        }
        PublicKey publicKey = decodePublicKey(key);
        return verifyWithKey(publicKey, signedData, signature);
    }

    /**
     * Malformed Base64, an unusable key or a failed check all return false; only a missing
     * SHA1withRSA algorithm throws.
     */
    public static boolean verifyWithKey(PublicKey publicKey, String signedData, String signature) {
        Signature sig;
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return false;
        }
        try {
            sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // getBytes uses the platform default charset, so the text must encode to the same
            // bytes it was signed as.
            sig.update(signedData.getBytes());
            if (!sig.verify(signatureBytes)) {
                return false;
            }
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            return false;
        } catch (SignatureException e) {
            return false;
        }
        return true;
    }
}
