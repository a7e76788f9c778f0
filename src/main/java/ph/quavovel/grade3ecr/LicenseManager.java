/*
 * Keeps one licence key in private shared preferences and asks the licence service whether it is
 * active. activate stores a key only after the service accepts it, revalidate asks again and
 * forgets a refused key, and deactivate forgets it without asking. Each status reply is a JSON
 * object with active, mode and message. mustAllowExport checks only that a key is stored, so a
 * refused key blocks export only after revalidate has removed it.
 */
package ph.quavovel.grade3ecr;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONObject;

public final class LicenseManager {
    private static final String KEY = "licenseKey";
    private final SharedPreferences prefs;

    public LicenseManager(Context context) {
        prefs = context.getSharedPreferences("grade3_license", Context.MODE_PRIVATE);
    }

    private static JSONObject status(boolean active, String message) throws Exception {
        // mode follows active alone: true gives "licensed" and false gives "demo".
        return new JSONObject().put("active", active).put("mode", active ? "licensed" : "demo").put("message", message);
    }

    // The licence service answers {"active": true|false, "message": ...} for a key, on the update feed's host.
    private static JSONObject ask(String key) throws Exception {
        return Grade3Updater.readJson("/license?key=" + URLEncoder.encode(key, "UTF-8"));
    }

    public JSONObject activate(String key) throws Exception {
        // A null key becomes empty and spaces are trimmed, so " " fails here before any request is
        // sent.
        key = key == null ? "" : key.trim();
        if (key.isEmpty()) throw new IOException("Enter a licence key");
        JSONObject answer = ask(key);
        // A reply with no active field counts as a refusal, and in that case nothing is stored.
        if (!answer.optBoolean("active", false)) {
            return status(false, answer.optString("message", "Licence key was not accepted"));
        }
        prefs.edit().putString(KEY, key).apply();
        return status(true, answer.optString("message", "Licence activated"));
    }

    // A stored licence is checked again with the service, and a refusal forgets it.
    public JSONObject revalidate() throws Exception {
        String key = prefs.getString(KEY, null);
        if (key == null) return status(false, "Demo mode: activate a licence to export");
        JSONObject answer = ask(key);
        if (!answer.optBoolean("active", false)) {
            prefs.edit().remove(KEY).apply();
            return status(false, answer.optString("message", "Licence is no longer valid"));
        }
        return status(true, answer.optString("message", "Licence active"));
    }

    public JSONObject deactivate() throws Exception {
        prefs.edit().remove(KEY).apply();
        return status(false, "Licence removed from this device; demo mode");
    }

    public void mustAllowExport() throws IOException {
        // The key is not checked with the service here; any stored string allows export.
        if (prefs.getString(KEY, null) == null) throw new IOException("An active licence is needed to export");
    }
}
