/*
 * HTTP verbs for ServerRequest.Execute; the check-in below sends a POST.
 */
package com.belvetra.updater.webutils;

public enum RequestMethod {
	GET, POST
}
