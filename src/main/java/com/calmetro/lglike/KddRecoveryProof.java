package com.calmetro.lglike;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class KddRecoveryProof {
    static String derive(final String type, final byte[] identity) throws Exception {
        if (
            identity == null
            || identity.length < 8
            || (!type.equals("WIDEVINE") && !type.equals("ANDROID_ID"))
        ) throw new IllegalArgumentException("Hardware identity unavailable");
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(("KDD-PLAYER-RECOVERY-V1\u0000ANDROID\u0000" + type + "\u0000")
            .getBytes(StandardCharsets.UTF_8));
        final StringBuilder value = new StringBuilder();
        for (final byte item : digest.digest(identity)) value.append(String.format(Locale.ROOT, "%02x", item & 255));
        return value.toString();
    }
}
