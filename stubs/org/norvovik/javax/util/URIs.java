// Stand-in for the host editor's class: URI helpers.
package org.norvovik.javax.util;

import java.net.URI;
import java.net.URISyntaxException;

public class URIs {

	/**
	 * True for an absolute URI; false for a relative one or one that does not parse.
	 */
	public static boolean isBaseURI(String uri) {
		try {
			return new URI(uri).isAbsolute();
		}
		catch(URISyntaxException ex) {
			return false;
		}
	}

	public static URI create(String uri) {
		return URI.create(uri);
	}
}
