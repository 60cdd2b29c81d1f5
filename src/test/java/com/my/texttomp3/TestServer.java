package com.my.texttomp3;

import replacement.ReplacementServer;

/** Starts the replacement server once per test JVM and points the app's settings at it. */
public final class TestServer {
	private static ReplacementServer server;

	private TestServer() {
	}

	public static synchronized ReplacementServer start() {
		if (server == null) {
			server = ReplacementServer.start(0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.port()));
			System.setProperty("texttomp3.endpoint", "http://127.0.0.1:" + server.port() + "/");
		}
		return server;
	}
}
