// Stand-in for the host editor's class: its log, here standard error.
package org.norvovik.eclipsex.log;

public class Log {

	public static void logWarning(String pluginId, String message, Throwable t) {
		System.err.println("WARNING " + pluginId + ": " + message + (t == null ? "" : " (" + t + ")"));
	}
}
