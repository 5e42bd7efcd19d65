/*
 * Client entry point kept as a singleton. The three-argument getInstance sets up the TCP client,
 * starts the receive threads in the pool and then builds the factory, which initialises the
 * message cache. The no-argument getInstance fails until that has run. Listeners are set on every
 * receive thread. Outgoing messages are checked, compressed when needed and handed to the TCP
 * client.
 */
package com.calnelor.apollo.client.netty;

import com.calnelor.apollo.config.ClientConfig;
import com.calnelor.apollo.msg.SealedMessage;
import com.calnelor.apollo.pool.thread.ApolloThread;
import com.calnelor.apollo.pool.thread.ApolloThreadPool;
import com.calnelor.apollo.utils.ZipUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MCFactory {

    private static final Logger log = LoggerFactory.getLogger(MCFactory.class);
    /**
     * Volatile so the double-checked locking in getInstance never sees a half-built instance.
     */
    static volatile MCFactory instance = null;
    /**
     * Static, so a value set through any caller applies to the whole client.
     */
    private static volatile boolean autoAck = true;
    // 客户端启动receive.thread.num个线程去执行接收的消息
    static final ApolloThread[] receiveThreads = new ApolloThread[ClientConfig
            .getConfig().getIntProperty("receive.thread.num", 1)];



    private MCFactory() {
        SealedMessageCache.init();
    }

    public static MCFactory getInstance(String userId, String host, int port) {
        if (MCFactory.instance == null) {
            synchronized (MCFactory.class) {
                if (MCFactory.instance == null) {
                    NettyTCPClient.getInstance(userId, host, port);
                    // Runs only on the first call, so later calls with a different user, host or
                    // port return the existing instance unchanged.
                    for (int i = 0; i < receiveThreads.length; i++) {
                        ApolloThread apolloThread = new ReceiveMessageThread();
                        apolloThread.setThreadName("receiveThread-" + i);
                        log.info("启动线程~~~~~~{}", apolloThread.getThreadName());
                        receiveThreads[i] = apolloThread;
                        ApolloThreadPool.getInstance().submit(apolloThread);
                    }
                    // Assigned last, so the no-argument getInstance succeeds only after the
                    // threads are already submitted.
                    MCFactory.instance = new MCFactory();
                }

            }
        }
        return MCFactory.instance;
    }

    public static MCFactory getInstance() {
        if (instance == null) {
            throw new RuntimeException("请先有参初始化...");
        }
        return instance;
    }

    public void registerListener(IMessageListener messageListener) {
        // The cast relies on every slot having been filled with a ReceiveMessageThread in
        // getInstance.
        for (int i = 0; i < receiveThreads.length; i++) {
            ((ReceiveMessageThread) receiveThreads[i]).registerListener(messageListener);
            log.info("注册消息监听~~~~~~{}", i);
        }
    }

    public void removeListener() {
        for (int i = 0; i < receiveThreads.length; i++) {
            ((ReceiveMessageThread) receiveThreads[i]).removeListener();
            log.info("移除消息监听~~~~~~{}", i);
        }
    }


    public synchronized boolean sendMessage(SealedMessage sealedMessage) throws Exception {
        // A payLoadId is required either in the header field or under "payLoadId" in the header's
        // others map; if both are blank the send is rejected.
        if(StringUtils.isBlank(sealedMessage.getHeader().getPayLoadId()) && StringUtils.isBlank((String)sealedMessage.getHeader().getOthers().get("payLoadId"))){
            throw new RuntimeException("业务号payLoadId不能为空!");
        }
        String compressFlag = (String)sealedMessage.getHeader().getOthers().get("bigDataCompress");
        // Compression is skipped only when bigDataCompress is "true" in any case, e.g. "TRUE"; a
        // missing value or "yes" still compresses.
        if(!(StringUtils.isNotBlank(compressFlag) && "true".equalsIgnoreCase(compressFlag))) {
        	sealedMessage = ZipUtil.compress(sealedMessage);
        	// A null from ZipUtil is treated as a compression failure.
        	if(null == sealedMessage) {
        		throw new Exception("压缩异常:消息体过大或内存不足");
        	}
        }
        NettyTCPClient.getInstance().sendMessage(sealedMessage);
        return true;
    }
    

    
    public String getProperty(String key) {
    	// With an empty-string default, a stored value that is not a String also yields "".
    	return JanusClientProperties.getVal(key, "");
    }

    public boolean isAutoAck() {
        return autoAck;
    }

    public void setAutoAck(boolean autoAck) {
        MCFactory.autoAck = autoAck;
    }


    public void close() {
        // The channel is closed before the listeners, cache and thread pool are stopped.
        NettyTCPClient.getInstance().closeChannel();
        removeListener();
        SealedMessageCache.stop();
        ApolloThreadPool.getInstance().shutDown();
    }
    
}
