/*
 * Contact record with lowercase name, address and phone fields, an Accept flag and a SendTimes
 * short; UserID starts at -1.
 */
package com.selvolor.dbengine.model;

public class CommunityPromoteUserInfo extends BasicInfo {
  public int UserID=-1;
  public String member=null;
  public String email=null;
  public String firstname=null;
  public String lastname=null;
  public String organization=null;
  public String address=null;
  public String city=null;
  public String state=null;
  public String zip=null;
  public String country=null;
  public String phone=null;
  public String fax=null;
  public short Accept=0;
  /**
   * SendTimes is a short, so it holds at most 32,767, and incrementing it past that wraps it to
   * -32,768.
   */
  public short SendTimes=0;
  
  public static CommunityPromoteUserInfo getInstance(boolean bInitial)
  {
	  return (CommunityPromoteUserInfo) BasicInfo.getInstance(CommunityPromoteUserInfo.class, bInitial);
  }
}
