// Stand-in for the Triplr web service, which can't be had here: answers
// GET /rdf/<host/path> with the RDF/XML that GRDDL extracts from http://<host/path>.
// Clients reach it through Java's proxy settings:
// -Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>
package triplr;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;

import org.norvovik.grddl.parser.GRDDLParser;

public class TriplrServer {

	private static final String PATH = "/rdf/";

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}

	/**
	 * Starts the server on the given port of this machine; 0 takes a free one.
	 */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, exchange -> {
			URI uri = exchange.getRequestURI();
			String page = "http://" + uri.getRawPath().substring(PATH.length())
					+ (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			int status = 200;
			try {
				new GRDDLParser(page).parse().write(os, "RDF/XML");
				exchange.getResponseHeaders().set("Content-Type", "application/rdf+xml");
			}
			catch(Exception ex) {
				status = 502;
				os.reset();
				os.write(("Could not parse " + page + ": " + ex).getBytes("UTF-8"));
			}
			exchange.sendResponseHeaders(status, os.size());
			exchange.getResponseBody().write(os.toByteArray());
			exchange.close();
		});
		server.start();
		return server;
	}
}
