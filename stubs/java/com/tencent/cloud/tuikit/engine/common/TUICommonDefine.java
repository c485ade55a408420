// Stands in for the vendor's call engine (shared definitions): only the members the app uses.
package com.tencent.cloud.tuikit.engine.common;

public class TUICommonDefine {
    public interface Callback {
        void onSuccess();

        void onError(int code, String message);
    }

    /** Type of startRemoteView's third argument (the app passes null). */
    public interface PlayCallback {
    }

    public static class RoomId {
        public int intRoomId;
    }

    public enum NetworkQuality { BAD, VERY_BAD, DOWN }

    public static class NetworkQualityInfo {
        public String userId;
        public NetworkQuality quality;
    }

    public enum Camera { Front, Back }

    public enum AudioPlaybackDevice { Speakerphone, Earpiece }
}
