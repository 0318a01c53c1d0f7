/*
 * Returns a new server on each call; the given context is not used.
 */
package miui.httpserver;

import android.content.Context;

import miui.httpserver.impl.nano.HttpFileServerImpl;

public class HttpFileServerFactory {
	public static HttpFileServer create(Context context) {
		return new HttpFileServerImpl();
	}
}
