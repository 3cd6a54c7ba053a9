/*
 * Pairs a category ID with its name; getInstance hands its own class to the inherited factory and
 * casts the result back.
 */
package com.selvolor.dbengine.model;

public class CommunityTestCategoryInfo extends BasicInfo {
	
	public short TestCategoryID;
	public String TestCategoryName;
	
	public static CommunityTestCategoryInfo getInstance(boolean bInitial) {
		return (CommunityTestCategoryInfo)getInstance(CommunityTestCategoryInfo.class, bInitial);
	}
}
