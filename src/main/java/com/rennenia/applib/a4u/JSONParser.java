package com.rennenia.applib.a4u;

import android.util.Log;

import com.rennenia.applib.utils.WebUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * Asks a server for a JSON object: a form POST of parallel names and values, or a plain GET. Any
 * failure (no network, an error status, a body that isn't a JSON object) answers null.
 */
public class JSONParser {

    private static final String USER_AGENT = "APPLIB/APPS 4 YOU";

    public JSONObject getJSONFromUrl(String url) {
        // Only the GET url is trimmed; the POST url is used as given.
        return read(WebUtils.getGETStream(url.trim()));
    }

    public JSONObject getJSONFromUrl(String url, String[] names, String[] values) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // values must be at least as long as names; extras are ignored. A repeated name keeps its
        // first place and its last value.
        for (int i = 0; i < names.length; i++) {
            params.put(names[i], values[i] == null ? "" : values[i]);
        }
        return read(WebUtils.getPOSTStream(url, USER_AGENT, params));
    }

    /**
     * Read byte for byte as ISO-8859-1, like the report senders; Translation decodes the texts.
     */
    private static JSONObject read(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            // The body must be a JSON object. An array or an empty body throws and answers null.
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            Log.w("JSONParser", "No JSON object: " + e);
            return null;
        } finally {
            // The stream is always closed, and a failure to close is ignored.
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }
}
