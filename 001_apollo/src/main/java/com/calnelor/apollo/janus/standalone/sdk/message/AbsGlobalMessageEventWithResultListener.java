package com.calnelor.apollo.janus.standalone.sdk.message;

import com.calnelor.apollo.client.netty.IMessageListener;
import com.calnelor.apollo.client.netty.NettyTCPClient;
import com.calnelor.apollo.client.utils.SealedMessageBuilder;
import com.calnelor.apollo.janus.standalone.sdk.annotation.GlobalMessageEventListener;
import com.calnelor.apollo.msg.SealedMessage;
import com.calnelor.apollo.utils.ErrorUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * A listener for the queue named by its @GlobalMessageEventListener, registered with
 * MCFactory.getInstance().registerListener(listener). A message whose header requestName is that
 * queue is handed to onMessageWithResult (msgId, header others, uncompressed payload text, sender
 * userId); the AckTuple it returns (handled, note) is sent back as the receipt. Other messages are
 * passed on to the next listener.
 */
public abstract class AbsGlobalMessageEventWithResultListener implements IMessageListener {

    public abstract AckTuple<Boolean, String> onMessageWithResult(String messageId, Map<String, String> headers,
                                                                  String messageBody, String source);

    @Override
    public boolean onMessage(SealedMessage sealedMessage) {
        GlobalMessageEventListener annotation = getClass().getAnnotation(GlobalMessageEventListener.class);
        SealedMessage.Header header = sealedMessage.getHeader();
        if (annotation == null || !annotation.queueName().equals(header.getRequestName())) {
            return false;
        }
        String body = sealedMessage.getPayload() == null ? null : sealedMessage.getPayload().getContent();
        AckTuple<Boolean, String> ackTuple;
        try {
            ackTuple = onMessageWithResult(header.getMsgId(), new HashMap<>(header.getOthers()), body, header.getUserId());
        } catch (RuntimeException e) {
            sendReceipt(sealedMessage, false, ErrorUtil.getStackMsg(e));
            throw e;
        }
        boolean handled = ackTuple != null && Boolean.TRUE.equals(ackTuple.getFirst());
        sendReceipt(sealedMessage, handled, ackTuple == null ? null : ackTuple.getSecond());
        return true;
    }

    private void sendReceipt(SealedMessage sealedMessage, boolean result, String note) {
        SealedMessage receipt = SealedMessageBuilder.buildReceiptMessage(sealedMessage, result, note);
        if (receipt != null) {
            NettyTCPClient.getInstance().sendMessage(receipt);
        }
    }
}
