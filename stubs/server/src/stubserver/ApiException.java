// Stand-in for the app's backend: an error reply ({"code":status,"message":...,"data"?}).
package stubserver;

public class ApiException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final int status;
    private final Object data;

    public ApiException(int status, String message) {
        this(status, message, null);
    }

    public ApiException(int status, String message, Object data) {
        super(message);
        this.status = status;
        this.data = data;
    }

    public int status() {
        return status;
    }

    /** Extra data for the error envelope (JSONObject/JSONArray), or null. */
    public Object data() {
        return data;
    }
}
