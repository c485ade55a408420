// Stand-in for the app's backend: JSON building without the checked JSONException of android's org.json.
package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

public final class Json {
    private Json() {
    }

    /** obj("a", 1, "b", "x") → {"a":1,"b":"x"}; a null value is stored as JSON null. */
    public static JSONObject obj(Object... keyValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) put(o, (String) keyValues[i], keyValues[i + 1]);
        return o;
    }

    public static JSONObject put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new ApiException(500, "服务器内部错误");
        }
        return o;
    }
}
