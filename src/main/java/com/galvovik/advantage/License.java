/*
 * Checks a licence key's RSA signature once, in the constructor, and keeps the result; isValid()
 * and getNoCampaign() only read what the constructor stored. Every failure (empty input, the wrong
 * shape, bad Base64, a key error or a failed signature) leaves the instance invalid and never
 * throws to the caller.
 */
package com.galvovik.advantage;

import android.text.TextUtils;
import android.util.Base64;

import com.galvovik.advantage.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * The licence the host app hands to the ad view. A licence key is "<payload>.<signature>", both
 * Base64: the payload is the licensee's no-campaign marker (the text the ad server puts into a page
 * when no campaign is booked), the signature is the licence issuer's SHA256withRSA signature over
 * it. Only a key whose signature verifies against the issuer's verification key is valid.
 * That verification key is not part of this source, so no key verifies here: Core.getLicense()
 * stays null and every ad download ends in "Could not find a valid licence." (AdWebView).
 */
class License {

    /** The issuer's RSA verification key (X.509, Base64). Not part of this source. */
    private static final String ISSUER_KEY = null;

    private String noCampaign = "";
    private boolean valid = false;

    License(String licenseKey) {
        // A null or empty key or ISSUER_KEY leaves the instance invalid without any decoding.
        if (TextUtils.isEmpty(licenseKey) || TextUtils.isEmpty(ISSUER_KEY)) {
            Log.w("License: no licence key or no issuer key to verify it.");
            return;
        }
        try {
            // Trimmed, then split on "."; exactly two parts are needed, so "p.s" passes and "p" or
            // "p.s.x" is rejected.
            String[] parts = licenseKey.trim().split("\\.");
            if (parts.length != 2)
                return;
            byte[] payload = Base64.decode(parts[0], Base64.DEFAULT);
            PublicKey issuer = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(ISSUER_KEY, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(issuer);
            signature.update(payload);
            // valid and the marker are set together, and only after verify() succeeds.
            if (signature.verify(Base64.decode(parts[1], Base64.DEFAULT))) {
                noCampaign = new String(payload, "UTF-8");
                valid = true;
            }
        } catch (Exception e) {
            Log.w("License: invalid licence key. " + e.getMessage());
        }
    }

    boolean isValid() {
        return valid;
    }

    /** The no-campaign marker; "" when unset. */
    String getNoCampaign() {
        return noCampaign;
    }
}
