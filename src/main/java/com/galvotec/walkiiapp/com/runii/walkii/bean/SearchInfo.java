package com.galvotec.walkiiapp.com.runii.walkii.bean;

/**
 * One row of the search results: a mission or a group (type, as the search screen numbers them),
 * its name, image and number, and the whole Mission or Vendor as JSON in data.
 */
public class SearchInfo {

	private int type;
	private int serialno;
	private String name;
	private String imageurl;
	private String data;

	public SearchInfo() {
	}

	public int getType() {
		return this.type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSerialno() {
		return this.serialno;
	}

	public void setSerialno(int serialno) {
		this.serialno = serialno;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImageurl() {
		return this.imageurl;
	}

	public void setImageurl(String imageurl) {
		this.imageurl = imageurl;
	}

	public String getdata() {
		return this.data;
	}

	public void setdata(String data) {
		this.data = data;
	}

}
