/*
 * Coupon record shaped like Coupon, with an extra int type. It has getters for detail, image,
 * title and subtitle, so every display field can be read back after construction.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import java.util.Date;

public class CouponWithProduct implements java.io.Serializable {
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
     * type is a primitive int, so the no-argument and id-only constructors leave it 0 rather than
     * null.
     */
    private int type;
	public CouponWithProduct() {
	}

	public CouponWithProduct(CouponId id) {
		this.id = id;
	}

	public CouponWithProduct(CouponId id, Integer missionNo, Integer status, Date endDate,
                             String detail, String image, String subTitle, String title, int type) {
		this.id = id;
		this.missionNo = missionNo;
		this.status = status;
		this.endDate = endDate;
		this.detail = detail;
		this.image = image;
		this.subTitle = subTitle;
		this.title = title;
        this.type= type;
	}
	
	public CouponId getId() {
		return this.id;
	}

    /**
     * Boxes the int field, so the result is never null even though the return type is Integer.
     */
    public Integer getType() {
        return this.type;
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

    public  String getDetail(){
        return this.detail;
    }

    /**
     * Returns the image field, although the getter's name differs from the field's.
     */
    public String getImg(){
        return this.image;
    }

    public String getTitle(){
        return this.title;
    }

    public String getSubTitle(){
        return this.subTitle;
    }

}
