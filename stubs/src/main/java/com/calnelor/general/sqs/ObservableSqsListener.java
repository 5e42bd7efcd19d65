// Stand-in for the maker's SQS library: polls one queue (AWS SDK v1) on a background thread while the bean runs and hands each message to onMessage.
package com.calnelor.general.sqs;

import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.MessageAttributeValue;
import com.amazonaws.services.sqs.model.QueueDoesNotExistException;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.SmartLifecycle;

@Slf4j
public abstract class ObservableSqsListener implements SmartLifecycle {

    private static final int WAIT_SECONDS = 5;
    private static final int MAX_MESSAGES = 10;

    /** SQS client used to poll the queue. */
    @Setter
    private AmazonSQS amazonSQS;

    /** Name of the queue; created if absent. */
    @Setter
    private String queueName;

    private volatile boolean running;
    private Thread worker;

    /**
     * Handles one message; answers true when it is accepted (then it is deleted from the queue).
     */
    public abstract boolean onMessage(String messageId, Map<String, String> headers, String messageBody);

    @Override
    public synchronized void start() {
        if (running) {
            return;
        }
        if (null == amazonSQS || null == queueName) {
            throw new IllegalStateException(getClass().getSimpleName() + " needs an AmazonSQS client and a queue name");
        }
        running = true;
        worker = new Thread(this::poll, "sqs-" + queueName);
        worker.start();
        log.info("{} listening on {}", getClass().getSimpleName(), queueName);
    }

    @Override
    public synchronized void stop() {
        running = false;
        if (null != worker) {
            worker.interrupt();
            try {
                worker.join(2000L * WAIT_SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            worker = null;
        }
        log.info("{} stopped listening on {}", getClass().getSimpleName(), queueName);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    private String queueUrl() {
        try {
            return amazonSQS.getQueueUrl(queueName).getQueueUrl();
        } catch (QueueDoesNotExistException e) {
            return amazonSQS.createQueue(queueName).getQueueUrl();
        }
    }

    /** Polls until stopped; the queue is looked up (or created) on the first poll that reaches the server. */
    private void poll() {
        String queueUrl = null;
        while (running) {
            List<Message> messages;
            try {
                if (null == queueUrl) {
                    queueUrl = queueUrl();
                }
                messages = amazonSQS.receiveMessage(new ReceiveMessageRequest(queueUrl)
                        .withMaxNumberOfMessages(MAX_MESSAGES)
                        .withWaitTimeSeconds(WAIT_SECONDS)
                        .withAttributeNames("All")
                        .withMessageAttributeNames("All")).getMessages();
            } catch (Exception e) {
                if (!running) {
                    break;
                }
                log.warn("receive from {} failed: {}", queueName, e.getMessage());
                pause();
                continue;
            }
            for (Message message : messages) {
                handle(queueUrl, message);
            }
        }
    }

    private void handle(String queueUrl, Message message) {
        Map<String, String> headers = new HashMap<>(message.getAttributes());
        for (Map.Entry<String, MessageAttributeValue> attribute : message.getMessageAttributes().entrySet()) {
            headers.put(attribute.getKey(), attribute.getValue().getStringValue());
        }
        boolean accepted;
        try {
            accepted = onMessage(message.getMessageId(), headers, message.getBody());
        } catch (Exception e) {
            log.error("{} failed on message {}", getClass().getSimpleName(), message.getMessageId(), e);
            accepted = false;
        }
        if (accepted) {
            amazonSQS.deleteMessage(queueUrl, message.getReceiptHandle());
        }
    }

    private void pause() {
        try {
            Thread.sleep(1000L * WAIT_SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
