/*
 * Tests GRDDLGraphStore through the same proxy IFile that the example uses. Each test writes a
 * properties-style file into a temporary folder, loads it, and compares the graph with resources
 * on the test classpath. The keys exercised are grddlURL, BaseURI, enableLocal, xslt, parseLocal
 * and tidy. A resource's classpath URL is both the document's address and the subject expected in
 * the triples. Because the proxy answers only getContents, any other IFile call made by the store
 * fails these tests.
 */
package org.norvovik.grddl.graphstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.vocabulary.DC_11;

import java.net.MalformedURLException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.norvovik.grddl.GRDDLExample;

public class GRDDLGraphStoreTest {

	/**
	 * JUnit creates a fresh folder before each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A .grddl file of the given lines, wrapped as the example does.
	 */
	private IFile grddl(String... lines) throws Exception {
		// The new file has a generated name without the .grddl suffix, which these tests never
		// need, since the store sees only the IFile's contents.
		Path path = folder.newFile().toPath();
		// Writes each argument as one line in UTF-8.
		Files.write(path, Arrays.asList(lines));
		return GRDDLExample.file(path);
	}

	private Graph load(String... lines) throws Exception {
		return new GRDDLGraphStore().load(grddl(lines), new NullProgressMonitor());
	}

	private static String url(String resource) {
		// The leading slash looks the name up from the classpath root rather than this package; a
		// missing resource gives null here and so a NullPointerException.
		return GRDDLGraphStoreTest.class.getResource("/" + resource).toString();
	}

	/**
	 * Asserts that loading the given document yields exactly the given values of the properties.
	 */
	private void assertTriples(String resource, Property[] properties, String[] values, String... lines) throws Exception {
		Model model = ModelFactory.createModelForGraph(load(lines));
		// Comparing sizes makes any extra triple fail the test, not just a missing one, and the
		// model's dump becomes the failure message.
		assertEquals(model.toString(), properties.length, model.size());
		for(int i = 0; i < properties.length; i++) {
			// A String object is matched as a plain literal with no language tag.
			assertTrue(model.contains(model.createResource(url(resource)), properties[i], values[i]));
		}
	}

	private void assertTitle(String resource, String title, String... lines) throws Exception {
		assertTriples(resource, new Property[] { DC_11.title }, new String[] { title }, lines);
	}

	@Test
	public void rootElementAndXHTMLTransformations() throws Exception {
		assertTitle("root.xml", "Root", "grddlURL=" + url("root.xml"));
		// Its URN profile and javascript: link are passed over
		assertTitle("page.html", "Page", "grddlURL=" + url("page.html"));
	}

	@Test
	public void namespaceAndProfileDocuments() throws Exception {
		// Its URN namespace is passed over
		assertTitle("ns.xml", "Namespace", "grddlURL=" + url("ns.xml"));
		// Its link to description.xsl is no GRDDL link: the page lacks the data-view profile
		assertTitle("profile.html", "Profile", "grddlURL=" + url("profile.html"));
	}

	@Test
	public void localTransformations() throws Exception {
		String grddlURL = "grddlURL=" + url("root.xml");
		// With enableLocal and an xslt list, only the local stylesheet's single description triple
		// is expected; the document's own transformation does not run.
		assertTriples("root.xml", new Property[] { DC_11.description }, new String[] { "Root" },
				grddlURL, "enableLocal=true", "xslt=description.xsl");
		// Adding parseLocal runs both, so the model has two triples: title and description.
		assertTriples("root.xml", new Property[] { DC_11.title, DC_11.description }, new String[] { "Root", "Root" },
				grddlURL, "enableLocal=true", "xslt=description.xsl", "parseLocal=true");
		// Without enableLocal the xslt key is ignored, and only the document's own title comes
		// out.
		assertTitle("root.xml", "Root", grddlURL, "xslt=description.xsl");
	}

	@Test
	public void tidiedDocument() throws Exception {
		// The xslt value holds two stylesheets separated by white space, each giving one triple
		// from the tidied page.
		assertTriples("tidy.html", new Property[] { DC_11.title, DC_11.description }, new String[] { "Tidy", "Tidy" },
				"grddlURL=" + url("tidy.html"), "enableLocal=true", "tidy=true", "xslt=title.xsl description.xsl");
	}

	@Test
	public void noGraph() throws Exception {
		// A file with a base URI but no grddlURL loads as no graph at all rather than an empty
		// one.
		assertNull(load("BaseURI=http://example.org/doc"));
		try {
			// A grddlURL naming a resource that does not exist must fail with
			// MalformedURLException in particular; any other exception propagates and fails the
			// test.
			load("grddlURL=" + url("root.xml").replace("root.xml", "missing.xml"));
			fail();
		}
		catch(MalformedURLException ex) {
		}
	}

	@Test
	public void baseURI() throws Exception {
		GRDDLGraphStore store = new GRDDLGraphStore();
		// An absolute BaseURI comes back unchanged as a URI.
		assertEquals(new URI("http://example.org/doc"),
				store.getBaseURI(grddl("BaseURI=http://example.org/doc"), new HashSet<URI>()));
		// Each case must throw IllegalArgumentException: no BaseURI key at all, a relative "doc",
		// and a URI containing a space that does not parse. Passing the lines to fail() names the
		// case that did not throw.
		for(String lines : new String[] { "grddlURL=" + url("root.xml"), "BaseURI=doc", "BaseURI=http://example.org/a b" }) {
			try {
				store.getBaseURI(grddl(lines), new HashSet<URI>());
				fail(lines);
			}
			catch(IllegalArgumentException ex) {
			}
		}
	}
}
