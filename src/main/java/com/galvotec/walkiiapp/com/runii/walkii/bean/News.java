package com.galvotec.walkiiapp.com.runii.walkii.bean;

import android.content.Context;

import com.galvotec.walkiiapp.com.rinnii.walk.tool.ApiPath;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A news item of the news list: its text (info), author, category, image, the article address
 * and how often it was viewed.
 */
public class News implements Serializable {

	private int serialNo;
	private String info;
	private String author;
	private String category;
	private String imageUrl;
	private String url;
	private Integer viewCount;

	public News() {
	}

	public int getSerialNo() {
		return this.serialNo;
	}

	public String getInfo() {
		return this.info;
	}

	public String getAuthor() {
		return this.author;
	}

	public String getCategory() {
		return this.category;
	}

	public String getImageUrl() {
		return this.imageUrl;
	}

	public String getUrl() {
		return this.url;
	}

	public Integer getViewCount() {
		return this.viewCount;
	}

	public void setViewCount(Integer viewCount) {
		this.viewCount = viewCount;
	}

	/**
	 * Tells the server that the news item serialNo was opened once, on a worker thread. The reply
	 * is not read: the list raises the count it shows by itself.
	 */
	public void API_addNewView(final int serialNo, final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("serialNo", serialNo);
				HttpUtile.getHtmlByPost(ApiPath.UPDATE_NEWS_VIEWS, map, context);
			}
		}).start();
	}

}
