package com.ixvano.android.danimeapp;

import org.junit.rules.ExternalResource;

import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;

/**
 * The stand-in servers a test starts here are stopped after it; serve() points the app's server
 * addresses at one (-Ddanimeapp.server) until then.
 */
public class ServerRule extends ExternalResource {
    private final List<LocalServer> servers = new ArrayList<>();
    private boolean served;

    @Override
    protected void after() {
        for (LocalServer server : servers) {
            server.stop();
        }
        if (served) {
            System.clearProperty(AccessPoint.SERVER_PROPERTY);
            AccessPoint.init();
        }
    }

    /** Starts a stand-in server for this test and returns its address. */
    public String start(LocalServer server) throws Exception {
        servers.add(server);
        return server.start();
    }

    /** Starts the stand-in server that the app's server addresses go to (-Ddanimeapp.server) for this test. */
    public void serve(LocalServer server) throws Exception {
        served = true;
        System.setProperty(AccessPoint.SERVER_PROPERTY, start(server).replaceFirst("/$", ""));
        AccessPoint.init();
    }
}
