package com.belvetra.updater.webutils;

/**
 * Selects the HTTP verb passed to ServerRequest.Execute.
 */
enum RequestMethod {
	GET, POST
}
