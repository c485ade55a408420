// Stands in for the vendor's room engine: only getSelfInfo, which reports the call engine stand-in's login.
package com.tencent.cloud.tuikit.engine.room;

import com.tencent.cloud.tuikit.engine.call.TUICallEngine;

public abstract class TUIRoomEngine {
    public static TUIRoomDefine.LoginUserInfo getSelfInfo() {
        TUIRoomDefine.LoginUserInfo info = new TUIRoomDefine.LoginUserInfo();
        info.userId = TUICallEngine.loggedInUserId();
        return info;
    }
}
