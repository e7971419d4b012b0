/*
 * Carries a redirect target URI and status code for the server's error handler.
 */
package com.JalnoVo.MiniWeb;

import java.net.URI;

public class RedirectException extends HttpException {
	public URI location;
	public int statusCode;

	public String getLocationPath() {
		return location == null ? null : location.getPath();
	}
}
