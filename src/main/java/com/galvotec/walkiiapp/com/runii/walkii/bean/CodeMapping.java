/*
 * Holds one code-mapping row (a CodeMappingId key, two description strings and a status). It also
 * carries int constants that other code uses as list types, limits and codes.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

public class CodeMapping implements java.io.Serializable {
	public static final int MY_MISSION_LIST = 0;
	public static final int NEW_MISSION_LIST = 1;
	public static final int COMPETITION_MISSION_LIST = 2;
	public static final int END_MISSION_LIST = 3;
	public static final int GROUP_LIST = 4;
	public static final int VENDOR_MISSION_LIST = 5;
	public static final int WORDS_LIMITE = 13;
	
	/**
	 * Constant values repeat across groups. 0 is both MY_MISSION_LIST and NO_HOLDER, 10 is
	 * VIDEOFORM, ONEPICWOTHDAY and UPLOADBTN, and 11 is LOC and GROUPCHANGE. An int alone
	 * therefore does not say which constant it came from, so compare it only against constants of
	 * the same group.
	 */
	public static final int NO_HOLDER = 0;
	public static final int LOC = 11;
	
	public static final int VIDEOFORM = 10;
	public static final int MAXGROUPMEMBER = 12;
	public static final int VENDORTEAM= 9;
	
    public static final int ONEPICWOTHDAY = 10;
	
	public static final int CATEGORY_INIT_PARAMETER = 1;
	public static final int CATEGORY_VERSION = 2;
	
    public static final int GROUPCHANGE = 11;
    
    public static final int UPLOADBTN = 10;

    	public static final int GROUP_JOIN_LIMIT = 16;

	private CodeMappingId id;
	private String description1;
	private String description2;
	private String status;

	/**
	 * The no-argument constructor leaves every field null, and the one-argument constructor sets
	 * only the key.
	 */
	public CodeMapping() {
	}

	public CodeMapping(CodeMappingId id) {
		this.id = id;
	}

	public CodeMapping(CodeMappingId id, String description1,
			String description2, String status) {
		this.id = id;
		this.description1 = description1;
		this.description2 = description2;
		this.status = status;
	}

	public CodeMappingId getId() {
		return this.id;
	}

	public void setId(CodeMappingId id) {
		this.id = id;
	}

	public String getDescription1() {
		return this.description1;
	}

	public void setDescription1(String description1) {
		this.description1 = description1;
	}

	public String getDescription2() {
		return this.description2;
	}

	public void setDescription2(String description2) {
		this.description2 = description2;
	}

	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
