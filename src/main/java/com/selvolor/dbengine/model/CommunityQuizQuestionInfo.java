/*
 * Quiz question record with ChoiceBits, a ChoiceTexts string, a short Answer and m_sJsonPercents
 * as an extra string; built through getInstance.
 */
package com.selvolor.dbengine.model;

public class CommunityQuizQuestionInfo extends BasicInfo {
  public int QuestionID=0;
  public int QuizID=0;
  public String Question=null;
  public int ChoiceBits=0;
  public String ChoiceTexts=null;
  public short Answer=0;
  public String AnwserDesc=null;
  public String CreateDate=null;

  public String m_sJsonPercents=null;

  public static CommunityQuizQuestionInfo getInstance(boolean bInitial)
  {
    return (CommunityQuizQuestionInfo) BasicInfo.getInstance(CommunityQuizQuestionInfo.class, bInitial);
  }
}
