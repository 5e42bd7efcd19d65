// Starts the stand-ins of the outside servers the service talks to, in one process (see README).
package com.calnelor.standin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StandInServers {

    private static final Logger log = LoggerFactory.getLogger(StandInServers.class);

    private StandInServers() {
    }

    public static void main(String[] args) throws Exception {
        // one line a stand-in, each on its port (system property, default as in the service's application.yml)
        JanusMessageServer.start(Integer.getInteger("janus.server.port", 18086));
        JanusGateway.start(Integer.getInteger("janus.gateway.port", 18082));
        log.info("stand-in servers started");
        Thread.currentThread().join();
    }
}
