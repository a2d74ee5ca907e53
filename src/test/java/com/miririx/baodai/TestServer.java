/*
 * Lazily starts one StubServer, synchronized so concurrent callers share it, and puts its url in
 * the baodai.server system property.
 */
package com.miririx.baodai;

import stubserver.StubServer;

/** One stand-in server per test JVM: ApiClient and AppConfig keep the first address they read. */
public final class TestServer {
    private static StubServer server;

    public static synchronized StubServer get() {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("baodai.server", server.url());
        }
        return server;
    }
}
