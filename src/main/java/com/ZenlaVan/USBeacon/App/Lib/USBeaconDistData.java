package com.ZenlaVan.USBeacon.App.Lib;

import java.util.ArrayList;
import java.util.List;

/**
 * What a beacon shows at one distance band: the texts, links and extra columns of one <device>
 * entry of the server list.
 */
public class USBeaconDistData {
	public String mac_address = "";
	public String mac_status = "";
	public String description = "";
	public String phone = "";
	public String strWebUrl = "";
	public String strImageUrl = "";
	public String remark = "";
	public String youtube = "";
	public List<USBeaconExtraColumn> extraData = new ArrayList<USBeaconExtraColumn>();
}
