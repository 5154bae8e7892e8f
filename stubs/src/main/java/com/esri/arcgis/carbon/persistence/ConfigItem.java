// Stand-in for the platform's stored configuration item (not in this repo): a name and its bytes.
package com.esri.arcgis.carbon.persistence;

public class ConfigItem extends AbstractItem {
	private final byte[] content;

	public ConfigItem(String name, byte[] content) { super(name); this.content = content; }

	public byte[] getContent() { return content; }
}
