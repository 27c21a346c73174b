// Stand-in for the host editor's class: Jena helpers.
package org.norvovik.jenax.model;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

public class JenaUtil {

	public static Model createDefaultModel() {
		return ModelFactory.createDefaultModel();
	}
}
