/*
 * Logs each received sealed message as JSON through the shared Jackson helper and returns false,
 * doing nothing else with the message.
 */
package com.calnelor.apollo;

import com.calnelor.apollo.client.netty.IMessageListener;
import com.calnelor.apollo.msg.SealedMessage;
import com.calnelor.apollo.utils.JacksonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageListener implements IMessageListener {

	private static final Logger log = LoggerFactory.getLogger(MessageListener.class);

	@Override
	public boolean onMessage(SealedMessage sealedMessage) {
		log.info(JacksonUtil.getInstance().toJson(sealedMessage));
		return false;
	}

}
