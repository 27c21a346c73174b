package org.norvovik.grddl.modules.importGRDDL;

import org.junit.Test;
import org.norvovik.grddl.GRDDLExample;

public class ImportGRDDLModuleTest {

	@Test(expected = IllegalArgumentException.class)
	public void refusesOtherProtocols() throws Throwable {
		GRDDLExample.importGRDDL("file:/doc.xml");
	}
}
