package com.calnelor.apollo.client.netty;

import com.calnelor.apollo.msg.SealedMessage;

/**
 * Receives the messages delivered to this client (payload already uncompressed).
 */
public interface IMessageListener {

    /**
     * @return true when this listener took the message and sent its receipt itself: later listeners
     *         do not get it and the client sends no automatic receipt; false to pass it on
     */
    boolean onMessage(SealedMessage sealedMessage);
}
