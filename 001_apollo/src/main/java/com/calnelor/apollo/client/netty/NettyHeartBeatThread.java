/*
 * Runs as a pool thread that keeps sending heartbeat messages through the TCP client until it is
 * marked dead or heartbeats are turned off. Each message carries the system info as JSON, the
 * local IP address and the MD5 value kept in JanusClientProperties.
 */
package com.calnelor.apollo.client.netty;

import com.calnelor.apollo.client.utils.SealedMessageBuilder;
import com.calnelor.apollo.config.ClientConfig;
import com.calnelor.apollo.msg.SealedMessage;
import com.calnelor.apollo.pool.thread.ApolloThread;
import com.calnelor.apollo.utils.JacksonUtil;
import com.calnelor.apollo.utils.SystemUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NettyHeartBeatThread extends ApolloThread {
	private static final Logger log = LoggerFactory.getLogger(NettyHeartBeatThread.class);
    private String nid = null;

    @Override
    public Object call() {
        Thread.currentThread().setName(getThreadName());
        // Both conditions are checked on every pass, so turning enable.heart off stops the thread
        // after its current sleep and send.
        while (!isDead() && ClientConfig.getConfig().getBooleanProperty("enable.heart", true)) {
            try {
                // The interval defaults to 10000 ms and must be stored as an Integer; any other
                // type falls back to that default.
                Thread.sleep(JanusClientProperties.getVal("heart.beat.interval.mmt",10 * 1000));
                // A blank id is replaced with "1" before building the message.
                if(StringUtils.isBlank(nid)) {
                	nid = "1";
                }
                SealedMessage sealedMessage = SealedMessageBuilder
                        .buildHeartBeatMessage(JacksonUtil.getInstance().toJson(SystemUtil.getSystemInfo()), nid);
                sealedMessage.getHeader().getOthers().put("ipAddress", SystemUtil.getIPAddress());
                sealedMessage.getHeader().getOthers().put("md5",JanusClientProperties.MD5Hex);
                NettyTCPClient.getInstance().sendMessage(sealedMessage);
            } catch (Exception e) {
            	 log.error(e.getMessage());
            }catch (Error er){
            	 log.error(er.getMessage());
            }
        }
        return null;
    }


    public NettyHeartBeatThread(String nid){
        this.nid = nid;
    }

}
