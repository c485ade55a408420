// Stand-in for the vendor's com.tencent.rtmp.TXPlayInfoParams.
package com.tencent.rtmp;

/**
 * Only appId, fileId and pSign, all fixed at construction.
 */
public class TXPlayInfoParams {
    private final int appId;
    private final String fileId;
    private final String pSign;

    public TXPlayInfoParams(int appId, String fileId, String pSign) {
        this.appId = appId;
        this.fileId = fileId;
        this.pSign = pSign;
    }

    public int getAppId() {
        return appId;
    }

    public String getFileId() {
        return fileId;
    }

    public String getPSign() {
        return pSign;
    }
}
