// Stands in for the vendor's call engine observer: every callback is empty unless overridden.
package com.tencent.cloud.tuikit.engine.call;

import com.tencent.cloud.tuikit.engine.common.TUICommonDefine;

import java.util.List;

public abstract class TUICallObserver {
    public void onCallReceived(String callId, String callerId, List<String> calleeIdList,
            TUICallDefine.MediaType mediaType, TUICallDefine.CallObserverExtraInfo info) {
    }

    public void onCallBegin(String callId, TUICallDefine.MediaType mediaType, TUICallDefine.CallObserverExtraInfo info) {
    }

    public void onCallEnd(String callId, TUICallDefine.MediaType mediaType, TUICallDefine.CallEndReason reason,
            String userId, long totalTime, TUICallDefine.CallObserverExtraInfo info) {
    }

    public void onCallNotConnected(String callId, TUICallDefine.MediaType mediaType, TUICallDefine.CallEndReason reason,
            String userId, TUICallDefine.CallObserverExtraInfo info) {
    }

    public void onUserVideoAvailable(String userId, boolean isVideoAvailable) {
    }

    public void onError(int code, String message) {
    }

    public void onKickedOffline() {
    }

    public void onUserSigExpired() {
    }

    public void onUserNetworkQualityChanged(List<TUICommonDefine.NetworkQualityInfo> networkQualityList) {
    }
}
