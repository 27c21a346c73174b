package org.norvovik.grddl;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.norvovik.grddl.graphstore.GRDDLGraphStore;
import org.norvovik.grddl.modules.importGRDDL.ImportGRDDLModule;

/**
 * Does the host's part: opens a .grddl file with the graph store registered for
 * its suffix, or runs the import module on an http:// URL, and prints the graph
 * as N-Triples.
 */
public class GRDDLExample {

	public static void main(String[] args) throws Throwable {
		// With no argument this throws ArrayIndexOutOfBoundsException before anything runs.
		String arg = args[0];
		Graph graph;
		if(arg.startsWith("http://")) {
			graph = importGRDDL(arg);
		}
		else if(arg.endsWith("." + GRDDLGraphStore.FILE_SUFFIX)) {
			IFile file = file(Paths.get(arg));
			GRDDLGraphStore store = new GRDDLGraphStore();
			try {
				// A bad or missing base URI only prints the exception's message, and load still
				// runs, so such a file can still give a graph.
				System.out.println("Base URI: " + store.getBaseURI(file, new HashSet<URI>()));
			}
			catch(IllegalArgumentException ex) {
				System.out.println(ex.getMessage());
			}
			graph = store.load(file, new NullProgressMonitor());
		}
		else {
			throw new IllegalArgumentException("No graph store for " + arg);
		}
		// load can return null, for example for a file that has a BaseURI but no grddlURL (see the
		// store test).
		if(graph == null) {
			System.out.println("No graph");
		}
		else {
			ModelFactory.createModelForGraph(graph).write(System.out, "N-TRIPLE");
		}
	}

	/**
	 * The workspace's part: a local file as an IFile that answers getContents().
	 */
	public static IFile file(final Path path) {
		// Proxy sends every call to the handler, including toString, equals and hashCode, so all
		// of them throw UnsupportedOperationException; only getContents works, and it opens a new
		// stream on each call, which the caller must close.
		return (IFile) Proxy.newProxyInstance(IFile.class.getClassLoader(), new Class<?>[] { IFile.class },
				(proxy, method, args) -> {
					if(method.getName().equals("getContents")) {
						return Files.newInputStream(path);
					}
					throw new UnsupportedOperationException(method.getName());
				});
	}

	/**
	 * Runs the import module on the given URL, as the script engine does.
	 */
	public static Graph importGRDDL(String url) throws Throwable {
		ImportGRDDLModule module = new ImportGRDDLModule();
		module.setURL(url);
		return module.run(new NullProgressMonitor());
	}
}
