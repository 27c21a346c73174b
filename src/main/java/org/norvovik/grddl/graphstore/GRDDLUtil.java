/*
 * These helpers are shared by GRDDLGraphStore and GRDDLParser. They resolve URLs against a base
 * and apply an XSLT stylesheet to a document, reading the RDF/XML output into a Jena model.
 * Failures in both helpers are logged and not thrown, so callers get null or an unchanged model
 * instead of an exception. Every XML reader built here is namespace aware and does not load
 * external entities or DTDs.
 */
package org.norvovik.grddl.graphstore;

import com.hp.hpl.jena.rdf.model.Model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.norvovik.eclipsex.log.Log;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * A Utility Class for GRDDL processing files. Performs operations such as 
 * extracting full URL from relative URL, performing XSLT transformations, etc.
 *
 */
public class GRDDLUtil {
	
	/**
	 * Utility method to intialize a Map
	 * @param origURL
	 * @param nsProfileURL
	 * @return tempMap
	 */
	public static Map<String,String> hashInit(String origURL, String nsProfileURL){
		// The one-entry map serves as a key for a pair of URLs; two maps built here are equal
		// exactly when both URLs match, which GRDDLParser relies on when it calls Stack.contains.
		Map<String,String> tempMap = new HashMap<String,String>();
		tempMap.put(origURL, nsProfileURL);
		return tempMap;
	}
	
	/**
	 * Helper function that resolves relative URLs against their main URL
	 * @param relativeURL
	 * @param mainURL
	 * @return URL, or null if it could not be created
	 */
	public static URL fullURL(String relativeURL, String mainURL){
		try {
			// Resolution follows java.net.URL rules: "t.xsl" against ".../dir/page.html" gives
			// ".../dir/t.xsl", and an absolute relativeURL replaces the base. Passing the same
			// string twice returns that URL unchanged, which callers use to turn a string into a
			// URL.
			return new URL(new URL(mainURL),relativeURL);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.logWarning("org.norvovik.grddl", "URL does not exist for: " + relativeURL, ex);
		}
		// This is reached for malformed text or a scheme that has no URL handler, such as a URN
		// namespace, and callers must expect null.
		return null;
	}
	
	/**
	 * Performs an XSL transform using the given style sheet on the given 
	 * document URL
	 * 
	 * @param model
	 *            references the model that will be used to process serialized
	 *            RDF from GRDDL transformation
	 * @param urlXSL
	 *            XSLT URL used for GRDDL transform
	 * @param docURL
	 *            URL of the page being parsed that needs transformation
	 */
	public static void xslTransform(Model model, String urlXSL, String docURL) {
		xslTransform(model, urlXSL, docURL, null);
	}
	
	/**
	 * Performs an XSL transform using the given style sheet on the given 
	 * document
	 * 
	 * @param doc
	 *            the document to transform, or null to read it from docURL
	 * @see #xslTransform(Model, String, String)
	 */
	public static void xslTransform(Model model, String urlXSL, String docURL, InputStream doc) {
		try {
			// Compile the XSL
			TransformerFactory factory = TransformerFactory.newInstance();
			// Secure processing turns off extension functions; stylesheets and documents are read as before
			Object stylesheetAccess = factory.getAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// This puts back the stylesheet-access value the factory held before secure processing
			// was switched on, so the stylesheet at urlXSL can still be fetched.
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, stylesheetAccess);
			SAXSource s = new SAXSource(createXMLReader(), new InputSource(urlXSL));
			Templates template = factory.newTemplates(s);
			Transformer transformer = template.newTransformer();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// A supplied stream, such as a tidied copy, is used as it is; otherwise the document
			// is fetched from docURL.
			Source source = new SAXSource(createXMLReader(), new InputSource(doc != null ? doc : fullURL(docURL, docURL).openStream()));
			Result result = new StreamResult(os);
			// The result is first collected in memory, then read as RDF/XML with docURL as the
			// base, so relative URIs in the output resolve against the source document.
			transformer.transform(source, result);
			// The transformation output is then parsed using the Jena parser
			model.read(new ByteArrayInputStream(os.toByteArray()), docURL);
		}
		catch (Exception ex) {
			// Because nothing is thrown, a caller looping over several stylesheets carries on with
			// the next one after a failure.
			ex.printStackTrace();
			Log.logWarning("org.norvovik.grddl","Could not transform using: " + urlXSL, ex);
		}
	}
	
	/**
	 * A new parser is built for each source. Namespace awareness lets stylesheet templates match
	 * namespaced elements, and the three features stop the parser from fetching external entities
	 * or DTDs named in the input.
	 */
	private static XMLReader createXMLReader() throws ParserConfigurationException, SAXException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return spf.newSAXParser().getXMLReader();
	}
}
