/*
 * Builds one SQS client from the sqs.* endpoint, region and static key settings. It also builds
 * two queue listeners that share this client and the same MonitorPointSQSHandler bean, each bound
 * to its own queue-name property.
 */
package com.calnelor.monitoring.service.application.listener.sqs;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * SQS 监听: 客户端 (sqs.endpoint) 和两个监控点队列的监听器 (sqs.queue.*)
 */
@Configuration
public class SqsListenerConfiguration {

    /**
     * The endpoint configuration fixes both the service URL and its signing region. Static
     * credentials are read once at startup, so changing sqs.access-key or sqs.secret-key takes
     * effect only after a restart.
     */
    @Bean
    public AmazonSQS amazonSQS(@Value("${sqs.endpoint}") String endpoint, @Value("${sqs.region}") String region,
                               @Value("${sqs.access-key}") String accessKey, @Value("${sqs.secret-key}") String secretKey) {
        return AmazonSQSClientBuilder.standard()
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, region))
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey)))
                .build();
    }

    /**
     * The handler comes in through the constructor, and the client and queue name through setters.
     * Both setters run before the bean is returned, so the container receives a fully wired
     * listener.
     */
    @Bean
    public MonitorPointSQSListener monitorPointSQSListener(MonitorPointSQSHandler handler, AmazonSQS amazonSQS,
                                                           @Value("${sqs.queue.monitor-point}") String queueName) {
        MonitorPointSQSListener listener = new MonitorPointSQSListener(handler);
        listener.setAmazonSQS(amazonSQS);
        listener.setQueueName(queueName);
        return listener;
    }

    /**
     * Same wiring as above, but it reads sqs.queue.monitor-point-compatibility, so messages from
     * both queues reach the same handler bean.
     */
    @Bean
    public MonitorPointSQSCompatibilityListener monitorPointSQSCompatibilityListener(MonitorPointSQSHandler handler, AmazonSQS amazonSQS,
                                                                                     @Value("${sqs.queue.monitor-point-compatibility}") String queueName) {
        MonitorPointSQSCompatibilityListener listener = new MonitorPointSQSCompatibilityListener(handler);
        listener.setAmazonSQS(amazonSQS);
        listener.setQueueName(queueName);
        return listener;
    }
}
