/*
 * Tests ImportGRDDLModule end to end over HTTP. One loopback server serves the test resources as
 * pages, and a TriplrServer does the extraction. Java's http proxy properties route the module's
 * requests to that server. The test checks that the page's own URL is the subject of the extracted
 * title, and that a URL that is not http is refused.
 */
package org.norvovik.grddl.modules.importGRDDL;

import static org.junit.Assert.assertTrue;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.vocabulary.DC_11;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.norvovik.grddl.GRDDLExample;

import triplr.TriplrServer;

public class ImportGRDDLModuleTest {

	@Test
	public void importsThroughTriplr() throws Throwable {
		Path resources = Paths.get(getClass().getResource("/root.xml").toURI()).getParent();
		// Port 0 binds a free port, which is read back later through getAddress.
		HttpServer pages = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		pages.createContext("/", exchange -> {
			// The request path minus its leading slash is resolved against the resource folder, so
			// "/root.xml" serves root.xml.
			byte[] body = Files.readAllBytes(resources.resolve(exchange.getRequestURI().getPath().substring(1)));
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		pages.start();
		HttpServer triplr = TriplrServer.start(0);
		// These properties apply to the whole JVM, which is why the finally block clears them
		// before other tests run.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(triplr.getAddress().getPort()));
		try {
			// The expected subject is this exact URL, including its port.
			String page = "http://localhost:" + pages.getAddress().getPort() + "/root.xml";
			Model model = ModelFactory.createModelForGraph(GRDDLExample.importGRDDL(page));
			assertTrue(model.toString(), model.contains(model.createResource(page), DC_11.title, "Root"));
		}
		finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			pages.stop(0);
			triplr.stop(0);
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesOtherProtocols() throws Throwable {
		// A file: URL must be rejected with IllegalArgumentException.
		GRDDLExample.importGRDDL("file:/doc.xml");
	}
}
