package com.galvotec.walkiiapp.com.runii.walkii.bean;

/**
 * Key of a CodeMapping row: the category (CodeMapping.CATEGORY_*, or a list number such as
 * CodeMapping.GROUP_JOIN_LIMIT) and the code within it, e.g. category 1 code "010" is the daily
 * step cap. code is text and may be a mission number written out.
 */
public class CodeMappingId implements java.io.Serializable {

	private int category;

	private String code;

	public CodeMappingId() {
	}

	public int getCategory() {
		return this.category;
	}

	public String getCode() {
		return this.code;
	}

}
