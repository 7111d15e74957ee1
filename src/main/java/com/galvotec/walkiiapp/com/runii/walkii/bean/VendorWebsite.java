/*
 * Carries one vendor website entry: an id held in a nested class with vendor number, type and
 * index, plus four text fields set only through the constructors. getIndex reads the index through
 * that id.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import java.io.Serializable;

public class VendorWebsite implements Serializable {

	public static final int OfficialWebsite = 15;
	public static final int Admin = 20;
	
	public VendorWebsite() {}

    /**
     * This is an inner, non-static class, so each instance needs an enclosing VendorWebsite, as in
     * site.new VendorWebsiteId(1, 15, 0). In this file the name means this nested class, not the
     * top-level VendorWebsiteId.
     */
    public class VendorWebsiteId implements Serializable {

        private int vendorNo;
        private int type;
        private int index;

        public VendorWebsiteId() {}

        public VendorWebsiteId(int vendorNo, int type, int index) {
            this.vendorNo = vendorNo;
            this.type = type;
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    private VendorWebsiteId id;
    private String date;
    private String name;
    private String data2;
    private String data1;

    // Constructors

    /** minimal constructor */
	public VendorWebsite(VendorWebsiteId id) {
       this.id = id;
    }

	/** full constructor */
	public VendorWebsite(VendorWebsiteId id, String data, String data2, String data1, String name) {
	        // The second parameter goes into the date field. data2 comes before data1, and name is
	        // last.
	        this.id = id;
	        this.date = data;
	        this.name = name;
	        this.data2 = data2;
	        this.data1 = data1;
	    }

	public VendorWebsiteId getId() {
         return this.id;
     }

	public String getData1() {
        return this.data1;
    }

	public String getData2() {
        return this.data2;
    }

	public String getDate() {
        return this.date;
    }

	public String getName() {
       return this.name;
   }

	public int getIndex() {
		// A null id, as left by the no-argument constructor, gives -1 instead of an exception.
		if ( id != null ) {
			return id.getIndex();
		}
		return -1;
	}


}
