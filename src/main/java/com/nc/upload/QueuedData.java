package com.nc.upload;

/**
 * Holds one compressed payload waiting in the socket queue. DataSender passes the upload key as
 * sessionId and "protocol_measuretime" as dataId.
 */
public final class QueuedData {

    // 访问AAC的URL中的KEY值，唯一值
    private String sessionId;

    // (协议类型*10+运营商类型)_时间戳
    private String dataId;

    // 需要发送的data，bye[]格式
    private byte[] data;

    /**
     * 
     * @param sessionId String
     * @param dataId String
     * @param bytes byte[]
     */
    public QueuedData(final String sessionId,
        final String dataId, final byte[] bytes) {
        this.sessionId = sessionId;
        this.dataId = dataId;
        this.data = bytes;
    }

    // access methods:
    /**
     * 
     * @return String
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * 
     * @return String
     */
    public String getDataId() {
        return dataId;
    }

    /**
     * 
     * @return byte[]
     */
    public byte[] getData() {
        return data;
    }
}
