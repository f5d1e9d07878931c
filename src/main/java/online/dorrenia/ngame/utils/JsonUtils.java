/*
 * Reads a string from a JSONObject. If getString throws, e.g. for a missing key, it returns the
 * given default, or null in the two-argument form.
 */
package online.dorrenia.ngame.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static String getString(JSONObject json, String key, String def){
        try {
            def = json.getString(key);
        } catch (JSONException e) {

        }
        return def;
    }

    public static String getString(JSONObject json, String key){
        return getString(json, key, null);
    }
}
