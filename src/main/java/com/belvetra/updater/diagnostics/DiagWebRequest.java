/*
 * Sends one GET through ServerRequest and returns the whole body; any I/O failure or HTTP error
 * status becomes null, so callers check reachability with a null test.
 */
package com.belvetra.updater.diagnostics;

import com.belvetra.updater.webutils.RequestMethod;
import com.belvetra.updater.webutils.ServerRequest;

import java.io.IOException;

/**
 * Fetches a page to see whether data really flows over a connection.
 */
public class DiagWebRequest {

	/** The page's body, or null when the request fails. */
	public String get(String url) {
		ServerRequest request = new ServerRequest(url);
		try {
			request.Execute(RequestMethod.GET);
			return request.getResponse();
		} catch (IOException e) {
			return null;
		}
	}
}
