package app.core.signaling.connection.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One signaling message, sent or received as one line of JSON text. Its fields are read from the
 * text again on each reset().
 */
public class SignalingResponse {
    private final String text;
    private JSONObject body;

    public SignalingResponse(String text) {
        this.text = text;
        // Text that is not a JSON object gives an empty body rather than an exception.
        reset();
    }

    /**
     * Builds a message from its keys and values, given in turn.
     */
    public static SignalingResponse create(Object... keysAndValues) {
        // For example, create("service", "connect", "token", t) gives
        // {"service":"connect","token":t}. Keys must be Strings.
        JSONObject object = new JSONObject();
        try {
            // With an odd number of arguments, the last key has no value, and reading it throws.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // The first pair that put() rejects ends the loop; pairs after it are left out.
            e.printStackTrace();
        }
        return new SignalingResponse(object.toString());
    }

    public void reset() {
        try {
            body = new JSONObject(text);
        } catch (JSONException e) {
            e.printStackTrace();
            body = new JSONObject();
        }
    }

    /**
     * Throws when the key is missing or its value is not a number.
     */
    public int getInt(String key) throws JSONException {
        return body.getInt(key);
    }

    public String getString(String key) throws JSONException {
        return body.getString(key);
    }

    /**
     * Returns fallback when the key is missing or its value is not a number.
     */
    public int optInt(String key, int fallback) {
        return body.optInt(key, fallback);
    }

    /**
     * Returns the value under key, or null when there is none.
     */
    public Object get(String key) {
        return body.opt(key);
    }

    @Override
    public String toString() {
        // Returns the text as given, which is what the writer sends.
        return text;
    }
}
