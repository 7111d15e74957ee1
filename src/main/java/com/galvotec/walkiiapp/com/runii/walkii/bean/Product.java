package com.galvotec.walkiiapp.com.runii.walkii.bean;

import java.io.Serializable;

/**
 * A product of a points mission or a coupon. calories holds its price in points (see
 * getProductPointWithPointsMission); limit caps how often one account may redeem it (0 = no cap)
 * and count is how often it has been redeemed.
 */
public class Product implements Serializable {

	private int productNo;
	private String productName;
	private String productImageUrl;
	private String productDetailImageUrl;
	private String shopName;
	private String discount;
	private Integer calories;
	private Integer limit;
	private Integer count;
	private Integer type;

	public Product() {
	}

	public int getProductNo() {
		return this.productNo;
	}

	public String getProductName() {
		return this.productName;
	}

	public String getProductImageUrl() {
		return this.productImageUrl;
	}

	public String getProductDetailImageUrl() {
		return this.productDetailImageUrl;
	}

	public String getShopName() {
		return this.shopName;
	}

	public String getDiscount() {
		return this.discount;
	}

	public Integer getCalories() {
		return this.calories;
	}

	public Integer getLimit() {
		return this.limit;
	}

	public Integer getCount() {
		return this.count;
	}

	public Integer getType() {
		return this.type;
	}

	/**
	 * The price in points; MissionInfoDetail.setDataWithPointsMission books the same calories as
	 * the cost. calories must not be null.
	 */
	public int getProductPointWithPointsMission() {
		return this.calories.intValue();
	}

}
