// Stand-in for the script engine's class: the base of SPARQLMotion modules.
package org.norvovik.sparqlmotion.modules.impl;

import com.hp.hpl.jena.graph.Graph;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractModule {

	private String url;

	/**
	 * Sets the module's url, as the engine does from the script.
	 */
	public void setURL(String url) {
		this.url = url;
	}

	/**
	 * Runs the module, as the engine does, and returns its graph.
	 */
	public Graph run(IProgressMonitor monitor) throws Throwable {
		return createGraph(monitor);
	}

	protected abstract Graph createGraph(IProgressMonitor monitor) throws Throwable;

	protected String getConfigURLString(boolean required) {
		if(required && url == null) {
			throw new IllegalArgumentException("Missing url");
		}
		return url;
	}

	protected void moni(IProgressMonitor monitor, String message) {
		monitor.subTask(message);
	}
}
