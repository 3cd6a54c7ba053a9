/*
 * Quiz record with title, content and after-quiz text, the display shorts Mode, ViewMode and
 * Anonymous, and tag fields; QuizID starts at 0.
 */
package com.selvolor.dbengine.model;

public class CommunityQuizInfo extends BasicInfo {
  public int QuizID=0;
  public int UserID=0;
  public int PostToID=0;
  public short AccessMode=0;
  public int ReferenceID=0;
  public String Title=null;
  public String Descrition=null;
  public String Content=null;
  public String AfterQuiz=null;
  public short Mode=0;
  public short ViewMode=0;
  public short Anonymous=0;
  public String Tag=null;
  public short LastAction=0;
  public int FeedbackFlag=0;
  public String CreateDate=null;
  /**
   * m_Tag sits beside Tag as a second string, and both are null by default.
   */
  public String m_Tag=null;

  public static CommunityQuizInfo getInstance(boolean bInitial)
  {
    return (CommunityQuizInfo) BasicInfo.getInstance(CommunityQuizInfo.class, bInitial);
  }
}
