package com.ZenlaVan.USBeacon.App.Lib;

/**
 * One extend_* element of a device entry: a column name and its content.
 */
public class USBeaconExtraColumn {
	public String name = "";
	public String content = "";

	public USBeaconExtraColumn(String name, String content) {
		this.name = name;
		this.content = content;
	}
}
