/*
 * Serializable coupon record keyed by CouponId, holding a mission number, a status, an end date
 * and display text. Values come in through the constructors and are read back through getters.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import java.util.Date;

public class Coupon implements java.io.Serializable {
	/**
	 * COUPON_EXCHANGE is 2; CouponWithProduct declares the same value under the same name.
	 */
	public static final int COUPON_EXCHANGE = 2;
	private CouponId id;
	private Integer missionNo;
	private Integer status;
	private Date endDate;
    private  String detail;
	private String image;
	private String subTitle;
	private String title;
	/**
	 * The no-argument and id-only constructors leave detail, image, subTitle and title null. No
	 * setter exists for these four, so only the eight-argument constructor fills them.
	 */
	public Coupon() {
	}

	public Coupon(CouponId id) {
		this.id = id;
	}

	public Coupon(CouponId id, Integer missionNo, Integer status, Date endDate,
			String detail, String image, String subTitle, String title) {
		this.id = id;
		this.missionNo = missionNo;
		this.status = status;
		this.endDate = endDate;
		this.detail = detail;
		this.image = image;
		this.subTitle = subTitle;
		this.title = title;
	}
	
	public CouponId getId() {
		return this.id;
	}

	public void setId(CouponId id) {
		this.id = id;
	}
	
	public Integer getMissionNo() {
		return this.missionNo;
	}

	public void setMissionNo(Integer missionNo) {
		this.missionNo = missionNo;
	}

	public Integer getStatus() {
		return this.status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Date getEndDate() {
		return this.endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

    public  String getDetial(){
        return this.detail;
    }

}
