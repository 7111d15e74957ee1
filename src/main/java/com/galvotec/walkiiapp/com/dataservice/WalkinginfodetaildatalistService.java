/*
 * Gathers step samples into a batch held by a shared singleton. init switches collection on
 * through the static isStart flag and empties the list. After that, each getWalkinginfodetaillist
 * call appends one record; calls made before init add nothing. toString renders the batch as dated
 * JSON, and the private upload method posts the same list to a batch-insert endpoint on its own
 * thread.
 */
package com.galvotec.walkiiapp.com.dataservice;

import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Walkinginfodetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Walkinginfodetailid;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class WalkinginfodetaildatalistService {
	private ArrayList<Walkinginfodetail> Walkinginfodetaildataillist = null;
	private static boolean isStart;
	private static WalkinginfodetaildatalistService WalkinginfodetaildatalistService_2;
	/**
	 * Creates the instance on the first call and returns that same instance on every later call.
	 */
	public static WalkinginfodetaildatalistService getInstance() {
		if (WalkinginfodetaildatalistService_2 == null) {
			WalkinginfodetaildatalistService_2 = new WalkinginfodetaildatalistService();
		}
		return WalkinginfodetaildatalistService_2;
	}
	/**
	 * Must run before samples are recorded. A second call clears the existing list instead of
	 * replacing it, so samples gathered earlier are dropped.
	 */
	public void init() {
		isStart = true;
		if (Walkinginfodetaildataillist == null) {
			Walkinginfodetaildataillist = new ArrayList<>();
		}else{
			Walkinginfodetaildataillist.clear();
		}
	}
	/**
	 * Records one sample for the account when collection is on. The id object receives
	 * accountserialno and the time.
	 */
	public void getWalkinginfodetaillist(int steps, Date endingTime, String source, int accountserialno) {
		if (isStart) {
			Walkinginfodetail walkinginfodetail = Walkinginfodetail.getInstance();
			Walkinginfodetailid id = Walkinginfodetailid.getInstance();
			walkinginfodetail.steps = steps;
			walkinginfodetail.source = source;
			walkinginfodetail.endingTime = endingTime;
			// The id's startingTime takes the endingTime argument, so both times in a record are
			// equal.
			id.startingTime = endingTime;
			id.accountSerialNo = accountserialno;
			walkinginfodetail.id = id;
			Walkinginfodetaildataillist.add(walkinginfodetail);
		}
	}
	/**
	 * Returns 0 before init has created the list.
	 */
	public int getSize() {
		return Walkinginfodetaildataillist == null ? 0 : Walkinginfodetaildataillist.size();
	}
	private void uploadWalkinginfodetaildataillist(){
		new Thread(new Runnable() {
			public void run() {
				HashMap<String, Object> paramMap = new HashMap<String, Object>();
				// The list is read when the thread runs, so samples added between the call and
				// that moment are included.
				paramMap.put("walkingInfoDetailList", Walkinginfodetaildataillist);
				String paramString = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().toJson(paramMap);
				try {
					HttpUtile.getHtmlByPost("/walkingInfoDetail/insertWalkingInfoDetailBatch.do", paramString);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	@Override
	public String toString() {
		return new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().toJson(Walkinginfodetaildataillist);
	}

}
