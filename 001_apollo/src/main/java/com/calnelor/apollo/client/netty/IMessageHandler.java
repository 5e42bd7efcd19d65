/*
 * Declares a handler that can run as a task and maps each sealed message to a string.
 */
package com.calnelor.apollo.client.netty;

import com.calnelor.apollo.msg.SealedMessage;

public interface IMessageHandler extends Runnable {
    String handle(SealedMessage message);
}
