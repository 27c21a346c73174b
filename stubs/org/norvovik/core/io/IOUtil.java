// Stand-in for the host editor's class: reads workspace files.
package org.norvovik.core.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public class IOUtil {

	/**
	 * The file's contents as Properties.
	 */
	public static Properties loadProperties(IFile file) throws CoreException, IOException {
		Properties properties = new Properties();
		try (InputStream is = file.getContents()) {
			properties.load(is);
		}
		return properties;
	}
}
