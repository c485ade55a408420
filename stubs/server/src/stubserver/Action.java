// Stand-in for the app's backend: one API action or operator call.
package stubserver;

@FunctionalInterface
public interface Action {
    /**
     * Runs holding {@link StubServer#lock}. Returns the reply data: JSONObject, JSONArray or null
     * (wrapped in the envelope), or a {@link Binary} for raw bytes. Throws {@link ApiException} for errors.
     */
    Object handle(Request req) throws Exception;
}
