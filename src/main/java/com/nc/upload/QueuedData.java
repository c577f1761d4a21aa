package com.nc.upload;

/**
 * Holds one compressed payload waiting in the socket queue, with its upload key and
 * "protocol_measuretime" as dataId.
 */
public final class QueuedData {

    // 访问AAC的URL中的KEY值，唯一值
    private String key;

    // (协议类型*10+运营商类型)_时间戳
    private String dataId;

    // 需要发送的data，bye[]格式
    private byte[] data;

    /**
     * 
     * @param key String
     * @param dataId String
     * @param bytes byte[]
     */
    public QueuedData(final String key,
        final String dataId, final byte[] bytes) {
        this.key = key;
        this.dataId = dataId;
        this.data = bytes;
    }

    // access methods:
    /**
     * 
     * @return String
     */
    public String getKey() {
        return key;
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
