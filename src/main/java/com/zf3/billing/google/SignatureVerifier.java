package com.zf3.billing.google;

import android.text.TextUtils;
import android.util.Base64;

import com.zf3.core.ZLog;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase was signed by Google Play: an RSA signature (SHA1withRSA, Base64) over the
 * purchase's original JSON, verified with the app's public key from the Play Console.
 */
class SignatureVerifier {
    /**
     * The app's Base64-encoded RSA public key (Play Console, Monetization setup). Until the
     * product's own key is set here, every purchase fails the check.
     */
    private static final String BASE64_PUBLIC_KEY = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";

    static boolean verify(String signedData, String signature) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            ZLog.error(GoogleIapManager.TAG, "Purchase data or signature is missing.");
            return false;
        }

        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(BASE64_PUBLIC_KEY, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // A malformed key or signature (bad Base64, wrong key spec) fails the check.
            ZLog.error(GoogleIapManager.TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}
