// Stands in for the vendor's room engine definitions: only the members the app uses.
package com.tencent.cloud.tuikit.engine.room;

public class TUIRoomDefine {
    public static class LoginUserInfo {
        public String userId;
    }
}
