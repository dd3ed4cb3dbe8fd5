/*
 * Callers add params and headers, call Execute, then read getResponse, which stays null until a
 * request succeeds. Execute form-encodes the params, opens the connection, sends the body for POST
 * and reads the whole reply as one string.
 */
package com.belvetra.updater.webutils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * One request to the update web service. POST sends the params form-encoded in the body, GET in
 * the query string. An I/O failure or an HTTP error status throws from Execute.
 */
public class ServerRequest {

	private final String url;
	/**
	 * Insertion-ordered, so params are encoded in the order they were added; adding a name again
	 * replaces its value in place.
	 */
	private final Map<String, String> params = new LinkedHashMap<String, String>();
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private String response;

	public ServerRequest(String url) {
		this.url = url;
	}

	public void AddParam(String name, String value) {
		params.put(name, value);
	}

	public void AddHeader(String name, String value) {
		headers.put(name, value);
	}

	public String getResponse() {
		return response;
	}

	public void Execute(RequestMethod method) throws IOException {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (query.length() > 0) {
				query.append('&');
			}
			// Names and values are URL-encoded as UTF-8, so params a=1 2 and b=x&y become
			// a=1+2&b=x%26y.
			query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}
		// The ? is added only when there are params, so a GET without params keeps the URL
		// unchanged.
		String target = (method == RequestMethod.GET && query.length() > 0) ? url + "?" + query : url;
		HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
		try {
			connection.setRequestMethod(method.name());
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			if (method == RequestMethod.POST) {
				// Output must be enabled before getOutputStream; a POST with no params sends an
				// empty body.
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(query.toString().getBytes("UTF-8"));
				out.close();
			}
			// getInputStream throws for an HTTP error status
			Scanner body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
			// With \A as the delimiter the whole body is one token; an empty body has none, so the
			// response becomes an empty string.
			response = body.hasNext() ? body.next() : "";
		} finally {
			connection.disconnect();
		}
	}
}
