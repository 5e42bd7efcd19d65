// Stand-in for the SQS queue server: ElasticMQ (SQS REST API) on 127.0.0.1; queues are created by their listeners.
package com.calnelor.standin;

import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;

public final class ElasticMqStandIn {

    private ElasticMqStandIn() {
    }

    /** Starts ElasticMQ on 127.0.0.1:port (0: any free port) and answers the port it listens on. */
    public static int start(int port) {
        SQSRestServer server = SQSRestServerBuilder.withInterface("127.0.0.1").withPort(port).start();
        return server.waitUntilStarted().localAddress().getPort();
    }
}
