// Stand-in for the host editor's class: names the icon that a plug-in shows for its files.
package org.norvovik.core.images;

public class ImageMetadata {

	private final String pluginId;

	private final String imageName;

	public ImageMetadata(String pluginId, String imageName) {
		this.pluginId = pluginId;
		this.imageName = imageName;
	}
}
