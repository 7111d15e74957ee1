package com.ZenlaVan.USBeacon.App.Lib;

import java.util.UUID;

/**
 * Where USBeaconConnection talks to and stores its files: the server address that the HTTP
 * commands are built on, the local folder for the downloaded list, and the data-query id that a
 * login (or the caller) sets.
 */
public class USBeaconServerInfo {
	public String serverUrl = "";
	public String downloadPath = "";
	public UUID queryUuid = null;
}
