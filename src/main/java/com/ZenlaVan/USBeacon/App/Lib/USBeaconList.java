/*
 * Holds USBeaconData entries in an ArrayList and finds them by linear scan with the entries'
 * two-argument equals, which can ignore major and minor.
 */
package com.ZenlaVan.USBeacon.App.Lib;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class USBeaconList {
	
	List<USBeaconData> mList = new ArrayList<USBeaconData>();
	
	public boolean loadUSBeaconListFile(String filePath){
		
		File file = new File(filePath);
		if(file.exists()==false){
			return false;
		}
		
		return false;
	}
	
	public boolean hasUSBeacon(iBeaconData beacon, boolean includeMajorMinor){
		return null != getUSBeacon(beacon, includeMajorMinor);
	}
			
	public USBeaconData getUSBeacon(iBeaconData beacon, boolean includeMajorMinor){
		if(mList==null || mList.isEmpty()){
			return null;
		}
		
		for(USBeaconData b : mList){
			if(b.equals(beacon, includeMajorMinor)==true){
				return b;
			}
		}
		return null;
	}
	
	public List<USBeaconData> getList(){
		return this.mList;
	}
	
	/**
	 * Entries with id -1 are skipped. A beacon that already matches an entry, compared without
	 * major and minor, is not added again.
	 */
	public void addUSBeacon(USBeaconData beacon){
		
	    if(-1==beacon.id){
	        return ;
	    }
		
		if( getUSBeacon(beacon, false)==null){
            mList.add(beacon);
		}
		
	}
	
	/**
	 * Skips id -1 but adds duplicates.
	 */
	public void addUSBeaconNotCompare(USBeaconData beacon){
        if(-1==beacon.id){
            return ;
        }
        
        mList.add(beacon);
    }
	
	public void setUSBeacon(int index, USBeaconData beacon){
		mList.set(index, beacon);
	}
	
	public void removeUSBeacon(USBeaconData beacon){
		
		for(USBeaconData b : mList){
			// The break is needed, because removing inside a for-each and then continuing would
			// throw ConcurrentModificationException. This match also compares major and minor.
			if(b.equals(beacon, true)==true){
				mList.remove(b);
				break;
			}
		}
	}
	
	public void clearUSBeacons(){
		mList.clear();
	}
	
	
	
	

}
