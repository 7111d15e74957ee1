/*
 * Holds one vendor record as a serializable bean: a vendor number, display text, several URL
 * strings, a nullable type code, a nullable member value, an update time, and policy and score
 * URLs. The int constants are the codes stored in type. isEnterprise classifies a vendor by
 * comparing that code with VENDOR_TYPE_MONTH. The constructors and setters assign their arguments
 * directly, with no checks or copies.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import java.io.Serializable;
import java.util.Date;

public class Vendor implements Serializable {
	
	/**
	 * Codes are not declared in numeric order; isEnterprise looks only at the value, so any new
	 * code of 3 or more counts as enterprise.
	 */
	public static final int VENDOR_TYPE_NORMAL = 1;
	public static final int VENDOR_TYPE_TEST = 9;
	public static final int VENDOR_TYPE_BRAND_RANGE = 100;
	public static final int VENDOR_TYPE_BRAND = 2;
	public static final int VENDOR_TYPE_ENTERPRISE_WITHCODE = 4;
	public static final int VENDOR_TYPE_YEAR = 5;
    public static final int VENDOR_TYPE_MONTH = 3;
    public static final int VENDOR_TYPE_FINISHED = 10;
	
	private int vendorNo;
	private String name;
    private String bannerUrl;
    private String iconUrl;
	
	private String webUrl;
    private Integer type;
    private String note;

    private Integer member;
    private Date updateTime;
    private String privatePolicy;
    private String scoreUrl;


    // Constructors

    /** default constructor */
    public Vendor() {
    }

	/** minimal constructor */
	public Vendor(int vendorNo) {
        // Only vendorNo is set; type and every other reference field stay null.
        this.vendorNo = vendorNo;
    }
    
    /** full constructor */
    public Vendor(int vendorNo, String name, String bannerUrl, String iconUrl, String webUrl, Integer type, String note, Integer member, Date updateTime, String privatePolicy, String scoreUrl) {
        // Arguments map one to one onto the fields. The Integer parameters type and member are
        // sixth and eighth, with Strings around them.
        this.vendorNo = vendorNo;
        this.name = name;
        this.bannerUrl = bannerUrl;
        this.iconUrl = iconUrl;
        this.webUrl = webUrl;
        this.type = type;
        this.note = note;
        this.member = member;
        this.updateTime = updateTime;
        this.privatePolicy = privatePolicy;
        this.scoreUrl = scoreUrl;
    }

    public int getVendorNo() {
        return this.vendorNo;
    }

    public String getScoreUrl() {
        return this.scoreUrl;
    }
    
    public void setVendorNo(int vendorNo) {
        this.vendorNo = vendorNo;
    }

    public String getName() {
        return this.name;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public String getBannerUrl() {
        return this.bannerUrl;
    }
    
    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public String getIconUrl() {
        return this.iconUrl;
    }
    
    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getWebUrl() {
        return this.webUrl;
    }
    
    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public Integer getType() {
        return this.type;
    }
        
    public void setType(Integer type) {
        this.type = type;
    }

    public String getNote() {
        return this.note;
    }
    
    public void setNote(String note) {
        this.note = note;
    }

    public Integer getMember() {
        return this.member;
    }
    
    public void setMember(Integer member) {
        this.member = member;
    }

    public Date getUpdateTime() {
        return this.updateTime;
    }
    
    /**
     * The Date reference is stored as given, so later changes to that Date object show through
     * this bean.
     */
    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public String getPrivatePolicy() {
        return this.privatePolicy;
    }

    /**
     * Codes 3 and above give true: MONTH, ENTERPRISE_WITHCODE, YEAR, TEST, FINISHED and
     * BRAND_RANGE. NORMAL and BRAND give false. For example, type 4 yields true and type 2 yields
     * false.
     */
    public boolean isEnterprise() {
        // A null type gives false; otherwise type is unboxed here.
        return (type != null && type >= VENDOR_TYPE_MONTH);
    }
 

}
