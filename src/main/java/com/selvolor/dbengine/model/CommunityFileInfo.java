/*
 * File record with metadata, a long size and several in-memory payload holders; it inherits
 * Serializable from BasicInfo and is created through getInstance.
 */
package com.selvolor.dbengine.model;

import java.io.InputStream;

public class CommunityFileInfo extends BasicInfo {
  public int FileID=0;
  public int UserID=0;           //OwnerID
  public int KeyID=0;
  public int UsageType=0;
  public short AccessMode=0;
  public short PasswordFlag=0;
  public String MD5=null;
  public String Name=null;
  public String Description=null;
  public String MineType=null;
  /**
   * ContentSize is a long, so sizes above 2,147,483,647 bytes still fit.
   */
  public long ContentSize=0L;
  public String Url=null;
  public String LastAccessDate=null;
  public String CreateDate=null;

  public int PostToID=0;
  public String Tag=null;
  public short LastAction=0;
  public int FeedbackFlag=0;

  public String m_Tag=null;
  public byte[] m_btContent=null;
  /**
   * Java serialization of this object throws NotSerializableException while m_is or m_EmailPackage
   * holds an object whose class is not Serializable, because neither field is transient.
   */
  public InputStream m_is=null;
  public Object m_EmailPackage=null;
  public String m_Base64=null;

  public static CommunityFileInfo getInstance(boolean bInitial)
  {
    return (CommunityFileInfo) BasicInfo.getInstance(CommunityFileInfo.class, bInitial);
  }
}
