/*
 * Minimal record pairing an ID and a category with a content string, built by BasicInfo's factory.
 */
package com.selvolor.dbengine.model;

public class CommunityContentInfo extends BasicInfo {
  public int ContentID=-1;
  public String Category=null;
  public String Content=null;

  public static CommunityContentInfo getInstance(boolean bInitial)
  {
    return (CommunityContentInfo) BasicInfo.getInstance(CommunityContentInfo.class, bInitial);
  }
}
