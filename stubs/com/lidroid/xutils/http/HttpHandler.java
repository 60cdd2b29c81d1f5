// Stand-in for xUtils' HttpHandler: a handle that cancels a running HttpUtils download.
package com.lidroid.xutils.http;

public class HttpHandler {
	private volatile boolean cancelled;

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
