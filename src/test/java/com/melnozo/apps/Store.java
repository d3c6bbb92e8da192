package com.melnozo.apps;

import com.melnozo.stubs.StoreServer;

import java.nio.file.Paths;

/** Starts the stand-in server once per JVM and points the app's address settings at it. */
final class Store {
    static synchronized void up() throws Exception {
        if (System.getProperty("melnozo.api") != null) return;
        int port = new StoreServer(Paths.get("stubs/server"), 1500).start(0);
        String base = "http://127.0.0.1:" + port;
        System.setProperty("melnozo.api", base + "/api/apps");
        System.setProperty("melnozo.auth", base);
        System.setProperty("melnozo.diag", base + "/api/diag");
    }

    private Store() {}
}
