/*
 * Gets RDF for a configured http URL from a remote conversion service instead of running GRDDL
 * locally. It rewrites the URL into a path on that service and reads the reply into a new Jena
 * model.
 */
package org.norvovik.grddl.modules.importGRDDL;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.rdf.model.Model;

import org.eclipse.core.runtime.IProgressMonitor;
import org.norvovik.core.util.ModelUtil;
import org.norvovik.sparqlmotion.modules.impl.AbstractModule;

/**
 * A SPR module that imports GRDDL using TripR.
 * 
 */
public class ImportGRDDLModule extends AbstractModule {
	
	protected Graph createGraph(IProgressMonitor monitor) throws Throwable {
		
		String url = getConfigURLString(true);
		// TODO: Handle other protocols
		String prefix = "http://";
		if(!url.startsWith(prefix)) {
			throw new IllegalArgumentException("URL must start with " + prefix);
		}
		String triplr = "http://triplr.org/rdf/" + url.substring(prefix.length());
		moni(monitor, "GRDDL using " + triplr);
		
		Model model = ModelUtil.createDefaultModel();
		model.read(triplr);
		return model.getGraph();
	}
}
