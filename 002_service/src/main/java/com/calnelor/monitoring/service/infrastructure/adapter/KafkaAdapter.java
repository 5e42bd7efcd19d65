/*
 * Publishes string messages to Kafka, optionally with headers, and waits for the broker's
 * acknowledgement so the offset can be logged. The message becomes the record value as bytes, with
 * no key. Send errors, including a failed or interrupted wait, are logged and swallowed, so
 * callers get no signal of failure.
 */
package com.calnelor.monitoring.service.infrastructure.adapter;

import com.calnelor.monitoring.service.infrastructure.port.MessageProducer;

import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.SendResult;
import org.springframework.stereotype.Component;
import org.springframework.util.concurrent.ListenableFuture;

@Component
public class KafkaAdapter implements MessageProducer {

  private static final Logger log = LoggerFactory.getLogger(KafkaAdapter.class);

  private final KafkaTemplate kafkaTemplate;

  @Override
  public void send(final String topic, final String msg) {
    // Passes null headers on; MapUtils.isNotEmpty treats null as empty, so no headers are added.
    send(topic, null,msg);
  }

  @Override
  public void send(final String topic, Map<String, String> headers,final String msg) {
    try {
      @SuppressWarnings("unchecked")
      ProducerRecord producerRecord = new ProducerRecord(topic, ByteBuffer.wrap(msg.getBytes()));
      if (MapUtils.isNotEmpty(headers)) {
        headers.forEach((k, v) -> {
          // Header entries with blank values are dropped, so a header map holding only blanks
          // produces a record without headers.
          if (StringUtils.isNotBlank(v)) {
            producerRecord.headers().add(k, v.getBytes());
          }
        });
      }
      final ListenableFuture<SendResult<ProducerRecord, String>> sendFuture =
          kafkaTemplate.send(producerRecord);
      // get() blocks until the broker acknowledges or the send fails, making each send
      // synchronous.
      log.info("KafkaAdapter sendSuc topic[{}] offset[{}]", topic, sendFuture.get().getRecordMetadata().offset());
    } catch (Exception e) {
      log.error("KafkaAdapter send error topic[{}]", topic, e);
    }
  }

  public KafkaAdapter(final KafkaTemplate kafkaTemplate) {
    this.kafkaTemplate = kafkaTemplate;
  }
}
