package app.core.connection;

import app.http.AppSettings;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Secure connection: when on (AppSettings "secureConnection"), only (device, code) pairs the user
 * allowed may pair. The allowed pairs are kept in AppSettings "secureCodes" as a JSON array.
 */
public class SecureConnection {

    private static final String KEY_ENABLED = "secureConnection";
    private static final String KEY_CODES = "secureCodes";

    public static boolean isEnabled() {
        // Secure connection is off when the setting was never stored.
        return AppSettings.getInstance().getBoolean(KEY_ENABLED, false);
    }

    public static synchronized boolean isAllowed(String deviceName, String code) {
        // The stored setting is parsed again on every check, so edits apply at the next pairing. A
        // missing setting reads as an empty array, which allows no pair.
        JSONArray codes = new JSONArray(AppSettings.getInstance().getString(KEY_CODES, "[]"));
        for (int i = 0; i < codes.length(); i++) {
            JSONObject pair = codes.getJSONObject(i);
            // optString gives "" for a missing field, and both fields must match exactly, case
            // included.
            if (pair.optString("device").equals(deviceName) && pair.optString("code").equals(code)) {
                return true;
            }
        }
        return false;
    }

    /** Stores the pair, so that device may pair with that code from now on. */
    public static synchronized void allow(String deviceName, String code) {
        // Both methods share the class lock, so the check and the append cannot interleave and no
        // pair is stored twice.
        if (isAllowed(deviceName, code)) {
            return;
        }
        JSONArray codes = new JSONArray(AppSettings.getInstance().getString(KEY_CODES, "[]"));
        codes.put(new JSONObject().put("device", deviceName).put("code", code));
        AppSettings.getInstance().setString(KEY_CODES, codes.toString());
    }
}
