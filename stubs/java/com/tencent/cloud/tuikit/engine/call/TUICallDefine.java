// Stands in for the vendor's call engine (call definitions): only the members the app uses.
package com.tencent.cloud.tuikit.engine.call;

import com.tencent.cloud.tuikit.engine.common.TUICommonDefine;

public class TUICallDefine {
    public enum MediaType { Audio, Video }

    public enum Role { Caller, Called }

    public enum CallEndReason {
        UNKNOWN, HANGUP, REJECT, NO_RESPONSE, OFFLINE, LINE_BUSY, CANCELED, OTHER_DEVICE_ACCEPTED, OTHER_DEVICE_REJECT
    }

    public static class CallParams {
        public TUICommonDefine.RoomId roomId;
        /** Ring time in seconds. */
        public int timeout;
        public String userData;
    }

    public static class CallObserverExtraInfo {
        public TUICommonDefine.RoomId roomId;
        public Role role;
        public String userData;
    }
}
