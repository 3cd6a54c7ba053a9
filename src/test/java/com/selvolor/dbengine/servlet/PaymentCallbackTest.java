/*
 * Drives the PayPal and Amazon payment callback servlets with form posts and checks the rows they
 * write. The paypal helper sends a fixed notify form in which only the transaction id, status,
 * payer e-mail and custom field change. The invoice is always IV plus the transaction id, so each
 * payment can be fetched back by invoice. The custom field carries buyer, seller, shop item and
 * item type. The tests check which combinations create quota and sub-domain rows, and that a
 * repeated transaction only updates its payment.
 */
package com.selvolor.dbengine.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selvolor.dbengine.TestRoot;
import com.selvolor.dbengine.database.CommunityPaypal;
import com.selvolor.dbengine.database.CommunityQuota;
import com.selvolor.dbengine.database.CommunitySubdomain;
import com.selvolor.dbengine.entry.Service;
import com.selvolor.dbengine.model.CommunityPaypalInfo;
import com.selvolor.dbengine.model.CommunityQuotaInfo;
import com.selvolor.dbengine.model.CommunitySubdomainInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.Test;

public class PaymentCallbackTest {

	/**
	 * The product becomes long only at the last factor; 10 * 1024 * 1024 = 10485760 still fits in
	 * an int, and the final multiply by 1024L gives 10737418240.
	 */
	private static final long TENGB = 10 * 1024 * 1024 * 1024L;

	private static String paypal(String sBaseUrl, String sTxnId, String sStatus, String sEMail, String sCustom) throws Exception {
		return TestRoot.post(sBaseUrl + "/paypalcallback", "action", "notify", "txn_id", sTxnId, "txn_type", "web_accept",
				"invoice", "IV" + sTxnId, "payment_status", sStatus, "payer_email", sEMail, "first_name", "Pay",
				"last_name", "Buyer", "mc_gross", "99.95", "mc_currency", "USD", "quantity", "1",
				"payment_date", "12:30:06 Apr 19, 2017 PDT", "custom", sCustom);
	}

	/**
	 * Builds the expected ExpiredDate text in MM/dd/yyyy, counted from today's local date.
	 */
	private static String expiry(int nDays) {
		return LocalDate.now().plusDays(nDays).format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
	}

	@Test
	public void paypalNotifyRecordsThePaymentAndGrantsTheSiteShopItemOnlyOnce() throws Exception {
		String sBaseUrl = TestRoot.startWeb();
		String sDomain = Service.getDomainName();
		CommunityUserInfo buyer = TestRoot.signUp("paypal");
		CommunityPaypal db = new CommunityPaypal();
		CommunityQuota dbQuota = new CommunityQuota();
		CommunitySubdomain dbSub = new CommunitySubdomain();

		// A year's storage with a sub-domain: the payment, the 10 GB quota for 365 days and the paid sub-domain.
		String sTxn = "T" + System.nanoTime();
		// BuyerID, SellerID, ShopID, ItemType and Quantity travel as name:value pairs in PayPal's
		// custom field.
		String sCustom = "BuyerID:" + buyer.UserID + ",SellerID:1,ShopID:45,ItemType:2,Quantity:1";
		// Even a Pending notify records the payment and grants the quota and sub-domain checked
		// below; the reply text is the servlet's acknowledgement.
		assertTrue(paypal(sBaseUrl, sTxn, "Pending", buyer.EMail, sCustom).contains("We got your notify."));
		CommunityPaypalInfo pay = db.getItem(sDomain, -1, "IV" + sTxn);
		assertEquals(sTxn, pay.txn_id);
		assertEquals(buyer.UserID, pay.BuyerID);
		assertEquals(1, pay.SellerID);
		assertEquals(45, pay.ShopID);
		assertEquals(2, pay.ItemType);
		assertEquals("Pending", pay.payment_status);
		// payment_date is in PayPal's Pacific-time format (PDT in April); the expected submit_date
		// is the same instant in the JVM's default zone, so the check holds in any time zone.
		String sPaid = LocalDateTime.of(2017, 4, 19, 12, 30, 6).atZone(ZoneId.of("America/Los_Angeles"))
				.withZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		assertTrue(pay.submit_date, pay.submit_date.startsWith(sPaid));
		List ltQuota = dbQuota.getList(sDomain, buyer.UserID, 0, 0);
		assertEquals(1, ltQuota.size());
		CommunityQuotaInfo quota = (CommunityQuotaInfo)ltQuota.get(0);
		assertEquals(pay.PaymentID, quota.PaymentID);
		assertEquals(1, quota.Type);
		assertEquals(TENGB, quota.Quantity);
		assertEquals(expiry(365), quota.ExpiredDate);
		CommunitySubdomainInfo sub = dbSub.getItemByEmail(sDomain, buyer.EMail);
		assertEquals(buyer.UserID, sub.UserID);
		assertEquals("Pay Buyer", sub.YourName);
		// TotalCharge comes from mc_gross, 99.95, and YourName joins first_name and last_name.
		assertEquals(99.95f, sub.TotalCharge, 0.001f);
		assertEquals(1, sub.PayStatus);
		assertEquals(expiry(365), sub.ExpiredDate);

		// The same transaction again updates the payment and grants nothing more.
		assertTrue(paypal(sBaseUrl, sTxn, "Completed", buyer.EMail, sCustom).contains("We got your notify."));
		// The repeated txn_id keeps its PaymentID and takes the new Completed status, while the
		// quota and sub-domain counts stay at one.
		CommunityPaypalInfo again = db.getItem(sDomain, -1, "IV" + sTxn);
		assertEquals(pay.PaymentID, again.PaymentID);
		assertEquals("Completed", again.payment_status);
		assertEquals(1, dbQuota.getTotal(sDomain, buyer.UserID));
		assertEquals(1, dbSub.getTotal(sDomain, buyer.UserID));

		// Without a BuyerID the buyer is found by the payer's e-mail; ShopID 42 gives 30 days, 44 gives 92.
		String[][] arShop = {{"42", "30"}, {"44", "92"}};
		// Each transaction adds a quota row, picked out by its PaymentID because the buyer now has
		// several; with ItemType 1 no sub-domain is added, so that count stays one.
		for (int i = 0; i < arShop.length; i++) {
			String sTxn2 = "T" + System.nanoTime();
			paypal(sBaseUrl, sTxn2, "Completed", buyer.EMail, "BuyerID:0,SellerID:1,ShopID:" + arShop[i][0] + ",ItemType:1");
			int nPaymentId = db.getItem(sDomain, -1, "IV" + sTxn2).PaymentID;
			String sExpiry = null;
			for (Object o : dbQuota.getList(sDomain, buyer.UserID, 0, 0)) {
				if (((CommunityQuotaInfo)o).PaymentID == nPaymentId) sExpiry = ((CommunityQuotaInfo)o).ExpiredDate;
			}
			assertEquals(expiry(Integer.parseInt(arShop[i][1])), sExpiry);
		}
		assertEquals(1, dbSub.getTotal(sDomain, buyer.UserID));

		// Another seller's shop item is recorded without a quota.
		String sTxn3 = "T" + System.nanoTime();
		paypal(sBaseUrl, sTxn3, "Completed", buyer.EMail, "BuyerID:" + buyer.UserID + ",SellerID:2,ShopID:45,ItemType:0");
		assertEquals(2, db.getItem(sDomain, -1, "IV" + sTxn3).SellerID);
		// Three quota rows are the year's one plus the two shop items; the SellerID 2 payment
		// added none.
		assertEquals(3, dbQuota.getTotal(sDomain, buyer.UserID));
		assertEquals(1, dbSub.getTotal(sDomain, buyer.UserID));
	}

	@Test
	public void paypalReturnAndCancelAnswerTheCancelPageAndOtherActionsAreRefused() throws Exception {
		String sUrl = TestRoot.startWeb() + "/paypalcallback";
		// Both return and cancel get the cancel page; any other action gets the not-supported
		// reply.
		assertTrue(TestRoot.post(sUrl, "action", "return", "invoice", "IV1").contains("Your order is canceled."));
		assertTrue(TestRoot.post(sUrl, "action", "cancel").contains("Your order is canceled."));
		assertTrue(TestRoot.post(sUrl, "action", "refund").contains("The function is not supported."));
	}

	@Test
	public void amazonNotifyRecordsThePaymentInTheDatabaseNamedByCustom() throws Exception {
		String sUrl = TestRoot.startWeb() + "/amazoncallback";
		CommunityUserInfo buyer = TestRoot.signUp("amazon");
		String sRef = "AR" + System.nanoTime();
		// custom is comma-separated with the domain name first, and the payment is written to that
		// domain's database; by the assertions below, the rest are ShopID 42, quantity 3, SellerID
		// 1 and BuyerID.
		String sReply = TestRoot.post(sUrl, "action", "notify", "referenceId", sRef, "transactionId", "AT" + sRef,
				"status", "PS", "transactionAmount", "USD 12.50", "buyerEmail", buyer.EMail, "buyerName", "Amazon Buyer",
				"paymentReason", "Storage", "recipientEmail", "shop@test.example", "transactionDate", "1492651806000",
				"custom", Service.getDomainName() + ",42,3,1," + buyer.UserID);
		assertTrue(sReply, sReply.contains("We got your notify."));
		CommunityPaypalInfo pay = new CommunityPaypal().getItem(Service.getDomainName(), -1, sRef);
		assertEquals("AmazonFPS", pay.txn_type);
		assertEquals("AT" + sRef, pay.txn_id);
		assertEquals("PS", pay.payment_status);
		assertEquals("USD", pay.mc_currency);
		// transactionAmount "USD 12.50" is split into currency USD and gross 12.5.
		assertEquals(12.5f, pay.mc_gross, 0.001f);
		assertEquals(42, pay.ShopID);
		assertEquals(3, pay.quantity);
		assertEquals(1, pay.SellerID);
		assertEquals(buyer.UserID, pay.BuyerID);
		assertEquals(buyer.EMail, pay.payer_email);
	}

	@Test
	public void amazonReturnRedirectsByStatusAndCancelAnswers() throws Exception {
		String sUrl = TestRoot.startWeb() + "/amazoncallback";
		// Status PS redirects to the host named first in custom, with referenceId as the invoice;
		// status SE redirects to a fixed host, with errorMessage as the error.
		assertTrue(TestRoot.post(sUrl, "action", "return", "status", "PS", "referenceId", "AR1", "custom", "shop.test.example,42")
				.contains("URL=http://shop.test.example/prg/ac?action=amazonreturn&invoice=AR1'"));
		assertTrue(TestRoot.post(sUrl, "action", "return", "status", "SE", "errorMessage", "declined")
				.contains("URL=http://www.shophost.example/prg/ac?action=amazonreturn&error=declined'"));
		assertTrue(TestRoot.post(sUrl, "action", "cancel").contains("You just cancel your order."));
	}
}
