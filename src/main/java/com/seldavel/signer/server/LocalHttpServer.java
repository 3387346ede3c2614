/*
 * Runs the local HTTPS endpoint. start loads a TLS key from a PKCS12 keystore on the classpath,
 * binds to the configured host and port, routes every path to one shared SignRequestHandler and
 * serves requests on a four-thread pool. The server field is assigned only after TLS setup
 * succeeds, so stop does nothing if start failed early or was never called.
 */
package com.seldavel.signer.server;

import com.seldavel.signer.config.Config;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalHttpServer {

    private static final Logger log = LoggerFactory.getLogger(LocalHttpServer.class);

    private HttpServer server;

    public void start() throws Exception {
        // SERVER_HOST defaults to the loopback address, so by default only local clients can
        // connect.
        InetSocketAddress addr = new InetSocketAddress(Config.SERVER_HOST, Config.SERVER_PORT);

        // Load PKCS12 keystore from classpath
        KeyStore ks = KeyStore.getInstance(Config.KEYSTORE_TYPE);
        try (InputStream is = LocalHttpServer.class.getResourceAsStream(Config.KEYSTORE_RESOURCE)) {
            if (is == null) throw new IllegalStateException("Keystore not found on classpath: " + Config.KEYSTORE_RESOURCE);
            // A missing resource fails fast with a clear message. A wrong password makes load
            // throw, and either exception propagates out of start to the caller.
            ks.load(is, Config.KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, Config.KEYSTORE_PASSWORD.toCharArray());

        SSLContext sslCtx = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source select the platform defaults. No client
        // certificates are requested.
        sslCtx.init(kmf.getKeyManagers(), null, null);

        // 16 is the backlog of pending connections.
        HttpsServer httpsServer = HttpsServer.create(addr, 16);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslCtx) {
            @Override
            public void configure(HttpsParameters params) {
                // Called for each new connection. It offers the cipher suites and protocols the
                // context enables by default and does not require a client certificate. Errors are
                // logged, and the connection keeps whatever was set before the failure.
                try {
                    SSLContext c = getSSLContext();
                    SSLEngine engine = c.createSSLEngine();
                    params.setNeedClientAuth(false);
                    params.setCipherSuites(engine.getEnabledCipherSuites());
                    params.setProtocols(engine.getEnabledProtocols());
                    params.setSSLParameters(c.getDefaultSSLParameters());
                } catch (Exception e) {
                    log.error("SSL configuration failed", e);
                }
            }
        });

        this.server = httpsServer;

        // One handler instance serves all seven paths, so it must tell requests apart by path and
        // cope with the pool's concurrent threads.
        SignRequestHandler handler = new SignRequestHandler();
        server.createContext("/sign", handler);
        server.createContext("/certificates", handler);
        server.createContext("/sign/multi", handler);
        server.createContext("/ping", handler);
        server.createContext("/session/start", handler);
        server.createContext("/session/sign", handler);
        server.createContext("/session/end", handler);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        log.info("Local HTTPS server listening on https://localhost:{}", Config.SERVER_PORT);
    }

    public void stop() {
        if (server != null) {
            // A delay of 0 closes the server without waiting for in-flight exchanges to finish.
            server.stop(0);
            log.info("Local server stopped.");
        }
    }
}
