/*
 * Builds a Jena graph from a GRDDL settings file, which is a properties file holding a source
 * document URL and options. load(Properties) takes one of two paths. With local processing on and
 * stylesheets configured, it fetches the document itself, optionally cleans it with Tidy, and runs
 * each stylesheet through GRDDLUtil. Otherwise it gives the URL to GRDDLParser, which finds the
 * transformations inside the document. The store is read-only: close and save do nothing, saveAs
 * reports false, and the base URI comes only from the BaseURI property.
 */
package org.norvovik.grddl.graphstore;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.rdf.model.Model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.norvovik.core.images.ImageMetadata;
import org.norvovik.core.io.AbstractGraphStore;
import org.norvovik.core.io.IOUtil;
import org.norvovik.eclipsex.log.Log;
import org.norvovik.grddl.parser.GRDDLParser;
import org.norvovik.javax.util.PreferencesUtil;
import org.norvovik.javax.util.URIs;
import org.norvovik.jenax.model.JenaUtil;
import org.w3c.tidy.Tidy;

public class GRDDLGraphStore extends AbstractGraphStore {
	
	/**
	 * These are property keys; ENABLE_LOCAL, TIDY and PARSELOCAL count as set only when their
	 * value equals "true", ignoring case, so a missing key means off.
	 */
	public static final String ENABLE_LOCAL = "enableLocal";
	public static final String TIDY = "tidy";
	public static final String BASE_URI = "BaseURI";
	public static final String URL = "grddlURL";
	public static final String XSLT = "xslt";
	public static final String PARSELOCAL = "parseLocal";
		
	/**
	 * Runs the given stream through Tidy as XHTML if the tidy option is enabled.
	 * @param is is the InputStream object that will be tidied
	 * @return the tidied document
	 * @throws IOException
	 */
	private static InputStream getTidy(InputStream is) throws IOException{
		Tidy tidy = new Tidy();
		tidy.setXHTML(true);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		tidy.parse(is, os);
		// The tidied document is held fully in memory and the original stream is closed, so the
		// returned byte stream can be rewound and read again for every stylesheet.
		is.close();
		String tidied = os.toString();
		return new ByteArrayInputStream(tidied.getBytes("UTF-8"));
	}
	
	public static Graph load(Properties properties) throws MalformedURLException, IOException, UnsupportedEncodingException {
		
		String urlString = properties.getProperty(URL);
		boolean enabledLocal = "true".equalsIgnoreCase(properties.getProperty(ENABLE_LOCAL));
		// These are the configured stylesheet URLs; there may be none, in which case the local
		// path below is skipped.
		Collection<String> xsltURLs = PreferencesUtil.getValues(properties,XSLT);
		
		try {

			// TODO: Also check TripR service
			if(urlString==null || new URL(urlString)==null) {
				// A missing URL property yields no graph rather than an exception.
				return null;
			}
			
			// Check if 'enable local' option is checked in preferences
			// xslt contained values in model, so may not be specified in the properties
			if(xsltURLs!=null && !xsltURLs.isEmpty() && enabledLocal) {
				
				// This local path runs only when ENABLE_LOCAL is "true" and at least one
				// stylesheet is configured; every other case falls through to GRDDLParser at the
				// end.
				boolean isTidy = "true".equalsIgnoreCase(properties.getProperty(TIDY));
				boolean doParseLocal = "true".equalsIgnoreCase(properties.getProperty(PARSELOCAL));
				
				URL url = new URL(urlString);
				InputStream is = url.openStream();
				
				// Without Tidy, the stream opened above is never read, because xslTransform then
				// receives null and fetches the document from the URL on its own.
				if(isTidy){ 
					is = getTidy(is);
				}
				
				Model model = JenaUtil.createDefaultModel();
				if(doParseLocal){
					// With PARSELOCAL, the empty model is replaced by the parser's result, so
					// stylesheet output is added on top of whatever the parser already found.
					model = parse(urlString);
				}
				
				for(String xsltURL : xsltURLs){ 
					if(xsltURL!=null){
						
						// Relative stylesheet URLs resolve against the document URL; for example,
						// "t.xsl" refers to a file in the same directory as the page.
						String absoluteXSLTURL = GRDDLUtil.fullURL(xsltURL,urlString).toString();
						if(isTidy){
							// Each transform reads the tidied stream to its end, so it is rewound
							// to the start first; without this, the second and later stylesheets
							// would see empty input.
							is.reset();
						}
						GRDDLUtil.xslTransform(model, absoluteXSLTURL, urlString, isTidy ? is : null);
					}
				} 
				is.close();
				return model.getGraph();
			}

			return parse(urlString).getGraph();

		}
		//catch any possible exceptions
		catch(Exception ex) {
			
			// Every failure, including an IOException from the parser, reaches the caller as a
			// MalformedURLException that carries only the original message.
			throw new MalformedURLException(ex.toString());
			
		}
	}
	
	
	
	private static Model parse(String urlString) throws IOException {
		GRDDLParser parser = new GRDDLParser(urlString);
        try {
        	return parser.parse();
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.logWarning("org.norvovik.grddl",
					"Could not parse grddl",ex);
			throw new IOException(ex.toString());
	    }
	}
	
	/*GRDDL file suffix */
	public final static String FILE_SUFFIX = "grddl";
	
	@Override
	public void close(IFile file) throws Exception {
	}
	
	
	@Override
	public URI getBaseURI(IFile file, Set<URI> imports) throws Exception {
		// The base URI must be present and must pass URIs.isBaseURI, or an
		// IllegalArgumentException is thrown; the imports set is not touched.
		Properties properties = IOUtil.loadProperties(file);
		String baseURI = properties.getProperty(BASE_URI);
		if(baseURI == null) throw new IllegalArgumentException("No base URI specified");
		if(URIs.isBaseURI(baseURI)) {
			return URIs.create(baseURI);
		} else {
			throw new IllegalArgumentException("Invalid base URI: " + baseURI);
		}
	}

	
	@Override
	public ImageMetadata getImageMetadata() {
		return new ImageMetadata("org.norvovik.grddl", "GRDDLFile");
	}

	
	public boolean isReadOnly(IFile file) {
		return true;
	}

	
	@Override
	public Graph load(IFile file, IProgressMonitor monitor) throws Exception {
		Properties properties = IOUtil.loadProperties(file);
		// The progress monitor is not used; loading is the same as calling load with the file's
		// properties.
		return load(properties);
	}

	
	@Override
	public void save(IFile file, Graph graph, String baseURI)
			throws IOException {
		// Not used, read-only
		
	}
	
	@Override
	public boolean saveAs(IFile file, Graph graph, String baseURI)
			throws Exception {
		return false;
	}
}
