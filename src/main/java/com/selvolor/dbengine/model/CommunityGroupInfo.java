/*
 * Group record with three parallel role blocks, manager, worker and client, each with a title and
 * a post permission short, the last two also with an int maximum.
 */
package com.selvolor.dbengine.model;

public class CommunityGroupInfo extends BasicInfo {
  public int GroupID=-1;
  public int UserID=0;
  public String Name=null;
  public String ManagerTitle=null;
  public short ManagerAllowPostFor=0;
  public String WorkerTitle=null;
  public int WorkerMax=0;
  public short WorkerAllowPostFor=0;
  public String ClientTitle=null;
  public int ClientMax=0;
  public short ClientAllowPostFor=0;
  public String CreateDate=null;

  public static CommunityGroupInfo getInstance(boolean bInitial)
  {
    return (CommunityGroupInfo) BasicInfo.getInstance(CommunityGroupInfo.class, bInitial);
  }
}
