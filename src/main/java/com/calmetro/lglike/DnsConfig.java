/*
 * Validates and stores the DNS choice: a mode name selects a fixed resolver pair, automatic leaves
 * both addresses empty, and custom accepts user-entered IPv4 addresses. parse() builds it from a
 * JSON body, json() writes it back, and save() and load() round-trip it through SharedPreferences.
 * Because every value passes through the constructor, a stored setting that no longer validates
 * makes load() fall back to automatic.
 */
package com.calmetro.lglike;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import org.json.JSONObject;

final class DnsConfig {
    static final String PREFS = "kdd-dns-test-v1";
    static final String LOCAL = "198.18.0.2";
    final String mode, primary, secondary;
    /**
     * Unknown modes throw DNS_CONFIG; custom requires a valid primary, while a null or blank
     * secondary is stored as an empty string.
     */
    DnsConfig(String requestedMode, String primaryDns, String secondaryDns) throws IOException {
        mode = requestedMode;
        switch (mode) {
            case "automatic" -> { primary = ""; secondary = ""; }
            case "google" -> { primary = "8.8.8.8"; secondary = "8.8.4.4"; }
            case "cloudflare" -> { primary = "1.1.1.1"; secondary = "1.0.0.1"; }
            case "quad9" -> { primary = "9.9.9.9"; secondary = "149.112.112.112"; }
            case "custom" -> {
                primary = address(primaryDns);
                secondary = secondaryDns == null || secondaryDns.trim().isEmpty() ? "" : address(secondaryDns);
            }
            default -> throw new IOException("DNS_CONFIG");
        }
    }
    static String address(String value) throws IOException {
        String text = value == null ? "" : value.trim();
        if (!text.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) throw new IOException("DNS_ADDRESS");
        String[] parts = text.split("\\.");
        StringBuilder normalized = new StringBuilder();
        for (String part : parts) {
            int octet = Integer.parseInt(part);
            if (octet > 255) throw new IOException("DNS_ADDRESS");
            if (normalized.length() > 0) normalized.append('.');
            normalized.append(octet);
        }
        int first = Integer.parseInt(parts[0]);
        // First octets 0, 127 and 224 or higher are refused, and LOCAL is compared after
        // normalization, so writing it with leading zeros is refused too.
        if (first == 0 || first == 127 || first >= 224 || normalized.toString().equals(LOCAL))
            throw new IOException("DNS_ADDRESS");
        return normalized.toString();
    }
    static DnsConfig parse(JSONObject body) throws Exception {
        return new DnsConfig(body.getString("mode"), body.optString("primary"), body.optString("secondary"));
    }
    JSONObject json() throws Exception {
        return new JSONObject().put("mode", mode).put("primary", primary).put("secondary", secondary);
    }
    void save(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("mode", mode).putString("primary", primary).putString("secondary", secondary).apply();
    }
    static DnsConfig load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            return new DnsConfig(preferences.getString("mode", "automatic"),
                preferences.getString("primary", ""), preferences.getString("secondary", ""));
        } catch (Exception ignored) {
            try { return new DnsConfig("automatic", "", ""); } catch (Exception unexpected) {
                throw new AssertionError(unexpected);
            }
        }
    }
}
