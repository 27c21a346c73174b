// Stand-in for the host editor's class: reads settings.
package org.norvovik.javax.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

public class PreferencesUtil {

	/**
	 * The values of a key, separated by white space; none when the key is absent.
	 */
	public static Collection<String> getValues(Properties properties, String key) {
		String value = properties.getProperty(key);
		if(value == null || value.trim().isEmpty()) {
			return Collections.emptyList();
		}
		return Arrays.asList(value.trim().split("\\s+"));
	}
}
