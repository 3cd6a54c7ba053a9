/*
 * Payment record with five capitalised ID and type fields followed by lowercase fields for
 * transaction, payer, subscription and address details, all public. It is built through
 * getInstance, and with bInitial false every String is null and every number is 0.
 */
package com.selvolor.dbengine.model;

public class CommunityPaypalInfo extends BasicInfo {
  public int PaymentID=0;
  public int BuyerID=0;
  public int SellerID=0;
  public short ItemType=0;
  public int ShopID=0;

  public String txn_id=null;
  public String txn_type=null;
  public String invoice=null;
  public String item_name=null;
  public String item_number=null;
  public String business=null;
  public String payer_id=null;
  public String payer_email=null;
  public String first_name=null;
  public String last_name=null;
  public String receiver_id=null;
  public String receiver_email=null;
  /**
   * Amounts are floats with about seven significant digits, so a value such as 19.99 is stored as
   * the nearest binary float rather than exactly.
   */
  public float payment_gross=0;
  public float mc_fee=0;
  public float mc_gross=0;
  public float tax=0;
  public float shipping=0;
  public int quantity=0;
  public String mc_currency	=null;
  public float payment_fee=0;
  public String payment_type=null;
  public String payment_status=null;
  public String custom=null;
  public String subscr_id=null;
  /**
   * The amount and period fields come in three numbered sets, 1 to 3, each made of an mc_amount,
   * an amount and a period.
   */
  public float mc_amount1=0;
  public float amount1=0;
  public String period1=null;
  public float mc_amount2=0;
  public float amount2=0;
  public String period2=null;
  public float mc_amount3=0;
  public float amount3=0;
  public String period3=null;
  public int recurring=0;
  public int reattempt=0;
  public int recur_times=0;
  public String submit_date=null;
  public String address_name=null;
  public String address_street=null;
  public String address_city=null;
  public String address_state=null;
  public String address_zip=null;
  public String address_country_code=null;
  public String address_status=null;
  public String CreateDate=null;
  public String ShipDate=null;

  public boolean m_bFirstTime=false;

  public static CommunityPaypalInfo getInstance(boolean bInitial)
  {
    return (CommunityPaypalInfo) BasicInfo.getInstance(CommunityPaypalInfo.class, bInitial);
  }
}
