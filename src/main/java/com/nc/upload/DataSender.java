package com.nc.upload;

import com.nc.agent.android.harvest.Harvester;
import com.nc.agent.android.harvest.UploadSettings;
import com.nc.agent.android.obj.transfer.ConfigRequestBean;
import com.nc.agent.android.obj.transfer.SDKProtoHeaderBean;
import com.nc.agent.android.obj.transfer.SDKRequestBean;
import com.nc.agent.android.obj.transfer.SDKResponseBean;
import com.nc.agent.android.obj.transfer.UploadDataRequestBean;
import com.nc.agent.android.util.Encoder;
import com.nc.agent.android.util.Codec;
import com.nc.agent.android.util.JsonUtil;
import com.nc.config.ConfigChecker;
import com.nc.config.AgentConfig;
import com.nc.logging.Logger;
import com.nc.logging.LoggerFactory;
import com.google.gson.Gson;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class DataSender {

    private static Logger logger = LoggerFactory.getLogger();

    /**
     * Static, so data batches from every DataSender instance are serialized, which also guards the
     * static queuedSizeKb counter.
     */
    private static Lock lock = new ReentrantLock();

    // 当前待发送数据的大小(KB)，每次发送前重置为0
    private static long queuedSizeKb;

    /**
     * Source of the agent config, upload settings, session id and request header builder used by
     * sendData.
     */
    private Harvester harvester;

    // Agent配置
    private AgentConfig config;

    // http发送
    private HttpSender httpSender;

    // socket发送
    private SocketSender socketSender;

    // http发送队列
    private Queue<PendingUpload> httpQueue;

    // socket发送队列
    private Queue<QueuedData> socketQueue;

    // config发送对象
    private ConfigSender configSender;

    /**
     * 
     * @param har Harvester
     */
    public DataSender(final Harvester har) {
        // The queues live as long as this instance, and sendData itself never clears them, so
        // entries left in them are carried into the next call.
        httpQueue = new LinkedList<>();
        socketQueue = new LinkedList<>();
        this.harvester = har;
        this.config = harvester.getAgentConfig();
    }

    /**
     * 访问Server端
     * 
     * @param data
     * @param isConfigRequest
     * @param isOffline
     */
    public final SDKResponseBean sendData(final ArrayList<byte[]> data,
        final boolean isConfigRequest, final boolean isOffline)
        throws InterruptedException {
        // 是否使用http发送，否则使用socket
        boolean isHttpType = false;
        // 当前使用的AAC地址，包括socket和http
        String endpoint = "";
        // 当前的协议类型
        String protocol = "";
        String sessionId = "";
        String key = "";
        SDKRequestBean sdkRequestBean = new SDKRequestBean();
        SDKProtoHeaderBean header;
        UploadSettings us = this.harvester.getUploadSettings();
        key = config.getKey();
        sessionId = this.harvester.getSessionInfo().getSessionId();
        // The upload key is the configured key plus the session id, e.g. key "abc" and session
        // "s1" give "abc_s1".
        key = key + "_" + sessionId;
        protocol = us.getProtocol();

        // A null header marks the harvester as failed and aborts before anything is sent or
        // queued.
        header = harvester.getHeaderBuilder().build(isOffline);
        if (header == null) {
            harvester.setError(true);
            return null;
        }

        sdkRequestBean.setH(header);
        if (isConfigRequest) {
            // A new ConfigSender is created for each config request, aimed at the configured
            // config URL.
            configSender = new ConfigSender(config.getConfigUrl());
            logger.debug("Config request ...");

            // Only the first element is read, so the list must hold at least one; an empty list
            // throws here, outside any catch.
            ConfigRequestBean cr = JsonUtil
                .fromJson(data.get(0), ConfigRequestBean.class);
            sdkRequestBean.setCr(cr);

            Gson gson = new Gson();
            String requestData = gson.toJson(sdkRequestBean);

            // Bytes use the platform default charset, and the reply is decoded the same way below.
            byte[] configRequest = requestData.getBytes();

            if (AgentConfig.debugProtocol) {
                logger.debug("Config protobuf : \n"
                    + JsonUtil.format(requestData));
            }

            byte[] result = configSender
                .send(configRequest);
            // A null reply is passed on as null, and a reply that does not parse as
            // SDKResponseBean is logged and also yields null.
            if (result == null) {
                return null;
            } else {
                try {
                    String strRes = new String(result);
                    SDKResponseBean sdkResponseBean = JsonUtil.fromJson(
                        strRes, SDKResponseBean.class);
                    return sdkResponseBean;
                } catch (Exception e) {
                    logger.debug("Server's configResponse appears:"
                        + e.toString());
                    return null;
                }
            }
        } else {
            // The finally block releases the lock on every exit, including the early null returns.
            lock.lock();
            try {
                byte[] result;
                endpoint = us.getEndpoint();
                if (endpoint.startsWith("http://")) {
                    // 使用http协议
                    isHttpType = true;
                }

                // The KB counter restarts at zero for each batch and then grows by each compressed
                // payload before that payload is queued.
                queuedSizeKb = 0;
                try {
                    // The URL is parsed only to validate it. A malformed endpoint is replaced by
                    // the default upload URL, and the transport chosen above is kept.
                    URL url = new URL(endpoint);
                } catch (MalformedURLException e) {
                    logger.error("Exception", e);
                    endpoint = AgentConfig.getDefaultUploadUrl();
                }

                // 最新data的measuretime
                long mt = 0L;
                for (byte[] da : data) {
                    UploadDataRequestBean udr = JsonUtil.fromJson(da,
                        UploadDataRequestBean.class);
                    // mt is the measure time of the last entry in this payload's d array and tags
                    // the queued entry as protocol_mt. An empty array throws here, and the outer
                    // catch turns that into a null result.
                    mt = udr.getD()[udr.getD().length - 1].getMt();

                    logger.debug("Data request ...");

                    // set uploadDataRequestBean data
                    sdkRequestBean.setUdr(udr);
                    Gson gson = new Gson();
                    // The request JSON passes through Encoder and then Codec, and the resulting
                    // string's bytes are compressed; only the compressed bytes are queued and
                    // counted.
                    String destBase64 = Encoder.encode(gson
                        .toJson(sdkRequestBean));
                    String encodedRequest = Codec.encode(destBase64);

                    // 压缩
                    byte[] compressedRequest = ConfigChecker
                        .compress(encodedRequest.getBytes());

                    logger.debug("After compress, size : "
                        + compressedRequest.length + "B("
                        + compressedRequest.length / 1024
                        + "KB)");
                    // Integer division rounds down for each payload: 2500 bytes adds 2 KB, and
                    // anything under 1024 bytes adds 0.
                    queuedSizeKb = queuedSizeKb + compressedRequest.length / 1024;

                    if (AgentConfig.debugProtocol) {
                        logger.debug("Data protobuf : \n"
                            + JsonUtil.format(encodedRequest));
                    }

                    if (isHttpType) {
                        // 组装HTTP请求
                        enqueueHttp(compressedRequest, endpoint,
                            key, protocol, mt);
                    } else {
                        // 放入sockect队列中
                        enqueueSocket(key, protocol
                            + "_" + mt, compressedRequest);
                    }
                }

                if (isHttpType) {
                    // An empty queue, e.g. from an empty data list with no leftover entries,
                    // returns null without contacting the server.
                    if (httpQueue.size() <= 0) {
                        logger.error("Error! No data can be sended! return null!");
                        return null;
                    }
                } else {
                    if (socketQueue.size() <= 0) {
                        logger.error("Error! No data can be sended! return null!");
                        return null;
                    }
                }

                // 发送队列中的数据
                if (isHttpType) {
                    // A fresh sender is created for each batch and handed the whole queue, and the
                    // bytes it returns are the server reply.
                    httpSender = new HttpSender();
                    result = httpSender.sendQueue(httpQueue);
                } else {
                    socketSender = new SocketSender(
                        endpoint);
                    result = socketSender
                        .sendQueue(socketQueue);
                }

                if (result == null) {
                    return null;
                } else {
                    try {
                        String strRes = new String(result);
                        SDKResponseBean sdkResponseBean = JsonUtil
                            .fromJson(strRes, SDKResponseBean.class);
                        return sdkResponseBean;
                    } catch (Exception ex) {

                        logger.error("Server's uploadResponse appears InvalidProtocolBufferException! :"
                            + ex.getMessage());
                        return null;
                    }
                }
            } catch (Exception e) {
                // Any failure while building or sending the batch is logged and turned into a null
                // result.
                logger.error("NCSDK-Sender", e);
                return null;
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * 
     * @param key
     * @param dataId
     * @param data
     */
    private void enqueueSocket(String key, String dataId, byte[] data) {
        // 输出到控制台
        logger.debug("************************* add data to List **************************");

        // A null payload is logged and not queued.
        if (data == null) {
            logger.error("The size of data is zero while adding to List!");
            return;
        }

        // A direct add needs at most 10 entries already queued and a KB total within
        // getMaxCacheSizeKb; that total already includes this payload.
        QueuedData qData = new QueuedData(key, dataId, data);
        // List大小和内存大小均未超限，直接添加data
        if (socketQueue.size() <= 10
            && queuedSizeKb <= AgentConfig.getInstance().getMaxCacheSizeKb()) {
            logger.debug("Save it to List directly");
            socketQueue.offer(qData);
            return;
        } else {
            logger.debug("remove old data and save it to List");
            // 超过上限，丢弃旧数据
            while (queuedSizeKb > AgentConfig.getInstance().getMaxCacheSizeKb() && socketQueue.size() > 0) {
                // Eviction polls the oldest entries first and subtracts their rounded-down KB
                // until the total fits or the queue is empty. For example, with a limit of 100 KB
                // and a total of 120 KB, oldest entries of 15 KB and 10 KB leave 95 KB after two
                // polls. When only the count is over 10, nothing is removed.
                QueuedData pollData = socketQueue.poll();
                queuedSizeKb = queuedSizeKb - pollData.getData().length
                    / 1024;
            }
            // The new entry is added after eviction even if the queue emptied and the total is
            // still over the limit.
            socketQueue.offer(qData);
        }
    }

    /**
     * Builds raw HTTP/1.1 POST header text for one compressed payload and queues it, with the
     * payload as body, as a PendingUpload. It uses the same limits as enqueueSocket, except that
     * an empty queue always accepts.
     */
    private void enqueueHttp(byte[] compressedRequest, String endpoint,
        String key, String protocol, long mt) {

        PendingUpload pu;

        // 添加data到缓存队列中
        // 组装HTTP请求

        // 输出到控制台
        logger.debug("************************* add data to queue **************************");

        if (compressedRequest == null) {
            logger.error("The size of data is zero while adding to queue!");
            return;
        }

        try {

            URL url = new URL(endpoint);

            String host = url.getHost();
            int port = url.getPort();
            // A URL without an explicit port gives -1, so the scheme default is used, e.g. 80 for
            // http, and the Host header always carries a port.
            if (port == -1) {
                port = url.getDefaultPort();
            }

            String path = url.getPath();
            // The path gets a trailing slash before ?key= is appended, e.g. "/upload" becomes
            // "/upload/?key=abc_s1".
            if (!path.endsWith("/")) {
                path = path + "/";
            }

            if (AgentConfig.debugUpload) {
                logger.debug("Upload Socket host: " + host + ", port: " + port);
            }

            // brkey carries protocol_mt, the same tag that socket entries use as dataId.
            String brKey = protocol + "_" + mt;

            // Content-Length is the compressed body length in bytes.
            int bodySize = compressedRequest.length;

            if (AgentConfig.debugUpload) {
                logger.debug("Post Full Url :" + url + "?key=" + key);
            }
            StringBuilder sb = new StringBuilder();
            sb.append("POST " + path + "?key=" + key + " HTTP/1.1\r\n");
            sb.append("Content-Type: application/x-www-form-urlencoded;charset=UTF-8\r\n");
            sb.append("brkey: " + brKey + "\r\n");
            sb.append("Content-Length: " + String.valueOf(bodySize) + "\r\n");
            sb.append("Host: " + host + ":" + port + "\r\n");
            sb.append("Connection: Keep-Alive" + "\r\n");
            sb.append("Accept-Encoding: gzip\r\n");
            // The empty CRLF line ends the header block, and the body is kept separately in the
            // PendingUpload.
            sb.append("\r\n");

            byte[] headers = sb.toString().getBytes();
            if (AgentConfig.debugUpload) {
                logger.debug("Header:" + sb.toString());
            }

            pu = new PendingUpload(endpoint, key, brKey, bodySize,
                headers, compressedRequest);
        } catch (MalformedURLException e) {
            // A malformed endpoint drops this payload without queueing it.
            logger.error("Exception", e);
            return;
        }

        // 队列大小和内存大小均未超限，直接添加data
        if (httpQueue.size() <= 10
            && (queuedSizeKb <= AgentConfig.getInstance().getMaxCacheSizeKb() || httpQueue.size() <= 0)) {
            // Unlike the socket queue, an empty queue takes the entry directly even when the KB
            // total is already over the limit.
            logger.info("Save it to queue directly");
            httpQueue.offer(pu);
            return;
        } else {
            logger.info("Poll old data and save it to queue");
            // 超过上限，丢弃旧数据
            while (queuedSizeKb > AgentConfig.getInstance().getMaxCacheSizeKb() && httpQueue.size() > 0) {
                // The oldest uploads are dropped first, with their body KB subtracted, until the
                // total fits or the queue empties; the new upload is then added regardless.
                PendingUpload pollData = httpQueue.poll();
                queuedSizeKb = queuedSizeKb - pollData.getBody().length / 1024;
            }
            httpQueue.offer(pu);
        }
    }
}
