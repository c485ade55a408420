// Stand-in for the vendor's com.tencent.liteav.txcvodplayer.http.a.
package com.tencent.liteav.txcvodplayer.http;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Play-info HTTP client. It must hold no anonymous class: that name is a$1. */
public class a {
    /** Receives the play-info body and headers, or a failure. */
    public interface b {
        void a();

        void a(String body, Map<String, String> headers);
    }

    /** Response headers with the values of each name joined by ", ". The status line is left out. */
    static Map<String, String> access$5400(Map<String, List<String>> fields) {
        Map<String, String> headers = new LinkedHashMap<>();
        if (fields == null) {
            return headers;
        }
        for (Map.Entry<String, List<String>> entry : fields.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                headers.put(entry.getKey(), String.join(", ", entry.getValue()));
            }
        }
        return headers;
    }
}
