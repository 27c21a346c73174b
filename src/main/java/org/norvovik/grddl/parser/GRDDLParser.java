/*
 * Finds GRDDL transformations in a document as SAX events arrive, and collects their RDF output in
 * one Jena model. parse() reads docURL with this object as the handler. startElement checks three
 * things: the root element's namespace declarations and transformation attributes, a head
 * element's profile attribute, and a or link elements marked rel="transformation"; it runs each
 * stylesheet found through GRDDLUtil.xslTransform. Namespace and profile documents are parsed by
 * parseNsProfile, which saves the handler's fields on parallel stacks, calls parse() on this same
 * object, then restores the fields and applies the transformations that document lists.
 */
package org.norvovik.grddl.parser;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;

import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.norvovik.eclipsex.log.Log;
import org.norvovik.grddl.graphstore.GRDDLUtil;
import org.norvovik.jenax.model.JenaUtil;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A modified DefaultHandler class that parses rdf, XML, or HTML files and 
 * extracts GRDDL XSLT transformations.
 * 
 * @see org.xml.sax.helpers.DefaultHandler
 */

public class GRDDLParser extends DefaultHandler{
	

	// The following constants are encoding the namespace strings that are used throughout 
	// GRDDLParser to keep a check on the transformation algorithm. They are also used to
	// build the set of namespace/profile URLs that are never searched.
	private String XMLNS = "xmlns";
	private String XHTML = "http://www.w3.org/1999/xhtml";
	private String RDFURL = "http://www.w3.org/1999/02/22-rdf-syntax-ns";
	private String DATAVIEW = "http://www.w3.org/2003/g/data-view";
	private String XMLSCHEMA = "http://www.w3.org/2001/XMLSchema";
	private String RDFS = "http://www.w3.org/2000/01/rdf-schema";
	private String OWL = "http://www.w3.org/2002/07/owl";
	private String DC = "http://purl.org/dc/elements/1.1/";
	/**
	 * These well-known vocabularies are never fetched as namespace or profile documents; each is
	 * stored with and without a trailing "#", because a declared URL may take either form.
	 */
	private Set<String> bannedNsProfiles = new HashSet<String>();
	private String PROFILETRANS = "profileTransformation";
	private String NSTRANS = "namespaceTransformation";
	
	// The following are used as document related info.
	private String docURL;
	/**
	 * This carries the URL from startElement to parseNsProfile and must be set just before each
	 * call.
	 */
	private String urlNsProfileStr = "";

	/**
	 * This receives output for the document now being parsed; parse() replaces it, and
	 * parseNsProfile swaps it out and back around a nested parse.
	 */
	private Model model;
	
	// The following are used as flags for certain operations being performed.
	private Boolean grddlExists = Boolean.FALSE;
	/**
	 * grddlExists turns true once the document declares the dataview namespace or profile, and the
	 * transformation-attribute and link handling depend on it; grddlTrans marks a transformation
	 * found on the current element and is cleared once it has been applied.
	 */
	private Boolean grddlTrans = Boolean.FALSE;
	/**
	 * This stays true until the first element is handled, so only the root element's attributes
	 * are checked for declarations and transformation attributes.
	 */
	private Boolean rootElement = Boolean.TRUE;
	
	// The following data structures are used as a stack for when there is a 
	// profile/namespace link to another page that needs to be searched.
	private Stack<String> urlDocs = new Stack<String>();
	/**
	 * This holds the (document, profile) pairs now being processed, and a pair already here is
	 * never entered again. For example, if A declares B and B declares A: parsing A pushes A→B,
	 * parsing B pushes B→A, and when A is parsed again its declaration of B finds A→B on the
	 * stack, so the recursion stops.
	 */
	private Stack<Map<String, String>> origMapNsProfiles = new Stack<Map<String, String>>();
    private Stack<Model> models = new Stack<Model>();
    private Stack<Boolean> stackGrddlExists = new Stack<Boolean>();
    private Stack<Boolean> stackGrddlTrans = new Stack<Boolean>();
    private Stack<Boolean> stackRootElement = new Stack<Boolean>();

    // This is the constructor for the GRDDLParser that handles the initialization
	// of the document to be parsed.
    public GRDDLParser(String url){
    	// The document URL to be parsed is loaded.
    	this.docURL = url;
    	// The dataview namespace is listed too, so declaring GRDDL itself never triggers a fetch
    	// of that namespace document.
    	bannedNsProfiles.add(DATAVIEW);
    	bannedNsProfiles.add(DATAVIEW + "#");
    	bannedNsProfiles.add(XHTML);
    	bannedNsProfiles.add(XHTML + "#");
    	bannedNsProfiles.add(RDFURL);
    	bannedNsProfiles.add(RDFURL + "#");
    	bannedNsProfiles.add(XMLSCHEMA);
    	bannedNsProfiles.add(XMLSCHEMA + "#");
    	bannedNsProfiles.add(RDFS);
    	bannedNsProfiles.add(RDFS + "#");
    	bannedNsProfiles.add(OWL);
    	bannedNsProfiles.add(OWL + "#");
    	bannedNsProfiles.add(DC);
    	bannedNsProfiles.add(DC + "#");
    }
	
	// This parse method creates a new SAXParser and attempts to perform a parse
	// using the SAX that uses this class handler (GRDDLParser as the event handler).
    public Model parse() throws Exception {

    	// Each call starts with a fresh model and resets rootElement, while grddlExists and
    	// grddlTrans keep their current values; nested calls from parseNsProfile also land here.
    	model = JenaUtil.createDefaultModel();
    	SAXParserFactory spf = SAXParserFactory.newInstance();
    	spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    	spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    	SAXParser sp = spf.newSAXParser();
    	rootElement = Boolean.TRUE;
    	// The document at the full URL is read as an InputSource and parsed
    	// with this class as the SAX handler.
    	sp.parse(new InputSource(GRDDLUtil.fullURL(docURL,docURL).openStream()),this);
    	// By this point any nested parses have restored the field, so this is the model for
    	// docURL.
    	return model;
    }
	
	// The following startElement method handles all the attributes and elements being parsed.
	// Each attribute is associated with a QName and that is used to check if a profile URL exists, 
	// or if it has a namespace decl
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException 
	{
		
		String urlXSL= "";
		final String trans = "transformation";
		// An html element turns root handling off before the check below, so an XHTML document
		// goes through the head profile path instead.
		if(qName=="html")
			rootElement = Boolean.FALSE;
				
		// This section checks if the source has a "root element" which can be expected with a XSL file.
		if(rootElement==Boolean.TRUE){
			String[] transURLs = null;

			for (int i = 0; i < attributes.getLength(); i++)
			{
				String hashDATAVIEW = DATAVIEW + "#";

				// This section splits the attribute's QName associated with a namespace prefix
				String[] fullNSQName = attributes.getQName(i).split(":");

				// Only attribute QNames with at most one ":" (an optional namespace prefix) are checked
				if ( fullNSQName.length <= 2 )
				{	
					// These are the indices for the fullNSQName array. Using these indices you can get the respective 
					//	element from the array.
					int QVAL = 0;
					// "xmlns:ex" splits into ["xmlns","ex"] and a default "xmlns" into ["xmlns"],
					// and both take the declaration branch; "g:transformation" gives
					// "transformation" at LOCALVAL, whatever the prefix is.
					int LOCALVAL = 1;

					// If qName starts with "xmlns", check elements further
					if(fullNSQName[QVAL].equals(XMLNS))
					{

						String xmlnsURL = attributes.getValue(i);
												
						// A namespace that is no URL, such as a URN, is not searched
						URL xmlnsFullURL = GRDDLUtil.fullURL(xmlnsURL,docURL);
						// A namespace that cannot be resolved to a URL is skipped entirely,
						// including the profile search.
						if(xmlnsFullURL == null) continue;
						xmlnsURL = xmlnsFullURL.toString();
						// Only the dataview namespace ending in "#" marks the document as GRDDL.
						if(xmlnsURL.equals(hashDATAVIEW))
						{
							grddlExists = Boolean.TRUE;
							// For "RDF:RDF", process all statements directly
							if (qName.startsWith("rdf"))
							{
								// A root element whose name starts with "rdf" makes Jena read the
								// whole document at docURL into the model.
								this.model.read(docURL);
							}
						}
						
						// Set this to read the "xmlns" file typically needs a namespace profile search
						if( ( !origMapNsProfiles.contains(GRDDLUtil.hashInit(docURL,xmlnsURL)) ) &&
								( !bannedNsProfiles.contains(xmlnsURL)) )
								{
							 
							// A declared namespace that is neither banned nor already on the stack
							// is fetched, and its namespaceTransformation values are applied to
							// this document.
							urlNsProfileStr = xmlnsURL;
							parseNsProfile(NSTRANS);
						}
					}
					// If QName is not "xmlns", then check which element starts with this QName
					else if( ( fullNSQName.length > 1 ) &&
							( fullNSQName[LOCALVAL].equals(trans) &&
							( grddlExists == Boolean.TRUE ) ))
					{
						// The value is split on single spaces, so "a.xsl b.xsl" gives two
						// stylesheets.
						transURLs = attributes.getValue(i).split(" ");
						grddlTrans = Boolean.TRUE;
					}
				}
			}

			// If grddlTrans is TRUE, then perform an XSL transformation on the file
			if( grddlTrans == Boolean.TRUE )
			{
				for ( int j = 0; j < transURLs.length; j++ )
				{
					// Each stylesheet is resolved against docURL and applied in order to the same
					// model.
					GRDDLUtil.xslTransform(this.model, GRDDLUtil.fullURL(transURLs[j], docURL).toString(), docURL);
				}
					grddlTrans = Boolean.FALSE;
			}

			// Set root element correspondingly
			rootElement = Boolean.FALSE;
		}

		// This section checks if the source is a full-fledged XHTML file to search for the profile URL.
		if( qName == "head" )
		{
			// Each space-separated profile URL is resolved against docURL; the dataview profile,
			// matched without "#", marks GRDDL, and any profile not banned and not already on the
			// stack is fetched for its profileTransformation values.
			for ( int i = 0; i < attributes.getLength(); i++ )
			{
				// qName="head" corresponds to profile and if it exists, get the URL(s)
				if ( attributes.getQName(i) == "profile" )
				{
					String[] profileURLs = attributes.getValue(i).split(" ");
					for ( int j = 0; j < profileURLs.length; j++ )
					{
						// Create a new string to obtain the absolute URL given a relative URL
						String profileURL = profileURLs[j];
						URL profileFullURL = GRDDLUtil.fullURL(profileURL,docURL);
						if(profileFullURL == null) continue;
						profileURL = profileFullURL.toString();
						if ( profileURL.equals(DATAVIEW) )
						{
							grddlExists = Boolean.TRUE;
						}
						// Set this to read the "profile file" typically needs a namespace profile search
						if( ( !origMapNsProfiles.contains(GRDDLUtil.hashInit(docURL,profileURL)) ) &&
								( !bannedNsProfiles.contains(profileURL)) )
						{
							 
							urlNsProfileStr = profileURL;
							parseNsProfile(PROFILETRANS);
						}
					}
				}
			}
		}
		if( grddlExists == Boolean.TRUE )
		{
			// If this is a leaf node show md and/or trans links.
			if ( ( qName == "a" || qName == "link" ) )
			{
				// href sets urlXSL and a rel of exactly "transformation" raises the flag; because
				// the transform runs after the loop, attribute order does not matter, but a rel
				// listing several values is not matched.
				for ( int i = 0; i < attributes.getLength(); i++ )
				{
					// If this link is the URL for the XSLT file, extract the URLs.
					if ( attributes.getQName(i) == "href" )
					{
						// A link that is no URL, such as javascript:, is no XSLT
						URL hrefURL = GRDDLUtil.fullURL(attributes.getValue(i),docURL);
						if(hrefURL == null) continue;
						urlXSL = hrefURL.toString();
					}
					if ( attributes.getQName(i) == "rel" )
					{
						String attrValue = attributes.getValue(i);
						if ( attrValue.equals(trans) )
						{ 
							grddlTrans = Boolean.TRUE;
						}
					}
				}
			}
			if ( grddlTrans == Boolean.TRUE )
			{
				GRDDLUtil.xslTransform(this.model, urlXSL, docURL);
					grddlTrans = Boolean.FALSE;
			}
		}
	}
	
	// The following parseNsProfile method parses the namespace profile URLs that exist in this file.
	// It is called when its associated URL has already been found and is being parsed during the parse()
	// method of the GRDDLParser class.
	public void parseNsProfile(String typeTrans)
	{
		// Initialize an open URL exception
		IOException ioExURL = null; 
		// Opening and closing the stream checks that the document can be reached before any state
		// is pushed; an unreachable URL is logged and skipped.
		try
		{
			// Check that the stream for the given urlNsProfileStr can be opened.
			GRDDLUtil.fullURL(urlNsProfileStr,urlNsProfileStr).openStream().close();
		}
		catch(IOException ioEx)
		{
			ioEx.printStackTrace();
			Log.logWarning("org.norvovik.grddl", "Could not open: " + urlNsProfileStr, ioEx);
			ioExURL = ioEx;
		}

		// If no exception occurred, then parse this namespace profile URL.
		if ( ioExURL == null )
		{
			// Push the current origDoc string and models onto the stack.
			urlDocs.push(docURL);
			// These six pushes pair with the six pops below, in the same order.
			origMapNsProfiles.push(GRDDLUtil.hashInit(docURL,urlNsProfileStr));
			models.push(model);
			stackGrddlExists.push(grddlExists);
			stackGrddlTrans.push(grddlTrans);
			stackRootElement.push(rootElement);
			// Switching docURL makes the nested parse read the profile document and resolve its
			// relative URLs against it.
			docURL = urlNsProfileStr;
			
			// Declare the model to parse on the namespace profile URL
			Model modelNsProfile = null;

			// Initialize an exception to be used if the parse of the namespace profile URL fails.
			Exception exParse = null;

			try
			{
				// parse() gives the profile document its own fresh model, and elements in it can
				// recurse further through startElement.
				modelNsProfile = parse();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				Log.logWarning("org.norvovik.grddl", "Could not parse: " + docURL, ex);
				exParse = ex;
			}
			// Pop the stack and get the old string and model being parsed.
			String oldURL = docURL;
			// The fields are restored even after a failed parse, so the outer document continues
			// with its own URL, model and flags.
			docURL = urlDocs.pop();
			origMapNsProfiles.pop();
			model = models.pop();
			grddlExists = stackGrddlExists.pop();
			grddlTrans = stackGrddlTrans.pop();
			rootElement = stackRootElement.pop();

			// This section checks if an exception was generated while parsing the namespace profile.
			// If no exception was generated, extract Transformation and perform the XSLT on this model.
			if ( exParse == null )
			{
				// Create an iterator to access all the XSLTs stored as an object property
				Property dataviewNsProp = modelNsProfile.getProperty(DATAVIEW + "#" , typeTrans);
				StmtIterator iter = modelNsProfile.listStatements(null,dataviewNsProp,(RDFNode)null);
				// If the namespace profile file contains GRDDL info, get the XSLT
				if(iter.hasNext())
				{
					// Loop through the entire set of statements to retrieve all the XSLT URLs
					while(iter.hasNext()){
						Statement currentStmt = iter.nextStatement();
						if(currentStmt!=null){
							// Each object is resolved against the profile URL and then applied to
							// the restored document and model; for example, a profile at
							// ".../ns/p" listing "t.xsl" runs ".../ns/t.xsl".
							RDFNode r = currentStmt.getObject();
							// If the StmtIterator is not empty, then there is at 
							// least one transformation URL
							if(r!=null){
								// The next statement gets the URL for the XSLT
								GRDDLUtil.xslTransform(model, GRDDLUtil.fullURL(r.toString(),oldURL).toString(), docURL);
							}
						}
					}
				}
			}
		}
	}
}
