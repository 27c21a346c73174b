// Stand-in for the host editor's class: the base of graph stores, with the methods that stores implement.
package org.norvovik.core.io;

import com.hp.hpl.jena.graph.Graph;

import java.net.URI;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.norvovik.core.images.ImageMetadata;

public abstract class AbstractGraphStore {

	public abstract void close(IFile file) throws Exception;

	public abstract URI getBaseURI(IFile file, Set<URI> imports) throws Exception;

	public abstract ImageMetadata getImageMetadata();

	public abstract Graph load(IFile file, IProgressMonitor monitor) throws Exception;

	public abstract void save(IFile file, Graph graph, String baseURI) throws Exception;

	public abstract boolean saveAs(IFile file, Graph graph, String baseURI) throws Exception;
}
