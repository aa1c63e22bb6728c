/*
 * Starts an HTTP server through Jersey's JDK HTTP server binding, serving ReadingResource together
 * with a CORSFilter instance on the port from the SERVER_PORT environment variable, or 8080
 * otherwise. Startup time is logged, and any exception during startup is logged at severe level.
 */
package com.dallara.frontendtest.backend;

import java.net.URI;
import java.util.Date;
import java.util.logging.Logger;

import javax.ws.rs.core.UriBuilder;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

public class Server {

    private static Logger LOG = Logger.getLogger(Server.class.getName());

    private static final int DEFAULT_SERVER_PORT = 8080;

    public static void main(String[] args) {
        try {
            Date t0 = new Date();
            int port = DEFAULT_SERVER_PORT;
            // if a valid port was set in the SERVER_PORT environment variable, then use it
            String tmpPort = System.getenv("SERVER_PORT");
            if (tmpPort != null) {
                try {
                    // Any integer string is used as given; a value such as "abc" throws here and
                    // leaves port at 8080.
                    port = Integer.parseInt(tmpPort);
                } catch(NumberFormatException e) {
                    LOG.warning(String.format("falling back to default port %d because an invalid port was set in the SERVER_PORT environment variable: %s", DEFAULT_SERVER_PORT, tmpPort));
                }
            }
            LOG.info(String.format("starting server on port %d", port));
            URI uri = UriBuilder.fromUri("http://localhost/").port(port).build();
            ResourceConfig resourceConfig = new ResourceConfig();
            resourceConfig.register(ReadingResource.class);
            resourceConfig.register(new CORSFilter());
            JdkHttpServerFactory.createHttpServer(uri, resourceConfig);
            // The elapsed milliseconds since t0 cover configuration and server creation.
            LOG.info(String.format("server started in %d ms", new Date().getTime()-t0.getTime()));
        } catch (Exception e) {
            LOG.severe(e.getMessage());
        }
    }
}
