/*
 * Robolectric tests of the bus card recharge screen against the test servers and a BusCard reached
 * through the ShadowCardIsoDep shadow. A tap is a call to ShadowCardIsoDep.tap. A load takes a
 * tap, then the amount, the recharge button and the password on the on-screen keypad, then a
 * second tap. Other tests call the screen's online methods directly with the transfer a tap
 * opened: balance, transfer, fee, bin lookup and card log. Results are checked in views, toasts
 * and getters.
 */
package com.syvezo.busrecharge;

import static com.syvezo.user.ServerTestBase.await;
import static com.syvezo.user.ServerTestBase.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.midario.framework.ClientEngine;
import com.syvezo.TestServers;
import com.syvezo.xiangtan.R;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubdevice.BusCard;

/**
 * The recharge screen as a user drives it: open it, tap the card, enter amount and password, tap again. The class has
 * a sandbox of its own (instrumentedPackages): the Application reads NFCConfig, and with it the NFC server's address
 * and key, once per sandbox, so the servers have to start before that sandbox's first Application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class, instrumentedPackages = "stubdevice")
public class BusRechargeActivityTest {

	/** 张三: account 1000.00, PIN 123456, e-cash 50.00; 李四: account 15.00, PIN 654321; 王五 (ICBC): 500.00, 111111 */
	static final String ZHANG = "6217003810000000017", LI = "6217003810000000025", WANG = "6222023800000000018";

	/**
	 * A new activity for each test, built in setUp.
	 */
	private BusRechargeActivity activity;

	@BeforeClass
	public static void startServers() {
		TestServers.start();
	}

	@Before
	public void setUp() {
		// mCardInfo is static, so it is cleared here or a card read in an earlier test would still
		// count as present.
		BusRechargeActivity.mCardInfo = null;
		// Every test starts with writes that succeed; only the torn-write test sets this.
		ShadowCardIsoDep.tearOnWrite = false;
		// The NFC feature is declared before the activity is built.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		// as the home tile opens it
		activity = Robolectric.buildActivity(BusRechargeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), BusRechargeActivity.class)).setup().get();
	}

	@Test
	public void opensCardScreenWaitingForTap() {
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("tag") instanceof BusCardInfoFragment);
		// Reader mode has to be on for a tap to reach the screen.
		assertTrue(shadowOf(NfcAdapter.getDefaultAdapter(activity)).isInReaderMode());
	}

	@Test
	public void tapShowsCardNumberAndBalance() {
		ShadowCardIsoDep.tap(new BusCard(ZHANG));
		// Only the last four digits of the card number are shown.
		assertEquals("*** **** **** 0017", text(activity.findViewById(R.id.card_number)));
		// ZHANG's e-cash balance of 50.00 is read from the card.
		assertEquals("50.0", text(activity.findViewById(R.id.remaining_balance)));
	}

	@Test
	public void rechargeWithoutCardIsRefused() {
		click(R.id.recharge_button);
		// With no tap, the recharge button only asks for the card.
		assertEquals("请靠卡......", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loadCreditsCardOnce() {
		BusCard card = new BusCard(ZHANG);
		startLoad(card, "12.5", "123456");
		assertEquals("圈存成功", text(activity.findViewById(R.id.recharge_result)));
		assertEquals(View.GONE, activity.findViewById(R.id.card_transfer_layout).getVisibility());
		// With the load done, this tap must not credit the card again.
		ShadowCardIsoDep.tap(card); // a further tap loads nothing more
		// Leaving the result and tapping again shows the balance: 50.0 + 12.5 = 62.5, so the load
		// was applied exactly once.
		activity.back(null);
		ShadowCardIsoDep.tap(card);
		assertEquals("62.5", text(activity.findViewById(R.id.remaining_balance)));
	}

	@Test
	public void wrongPasswordShowsServerMessage() {
		// ZHANG's PIN is 123456, so 111111 is refused and the server's message is shown as a
		// toast.
		startLoad(new BusCard(ZHANG), "20", "111111");
		assertEquals("密码错误，请重新输入[55]", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void insufficientAccountShowsMessage() {
		// LI has 15.00 in the account, less than the 20 asked for.
		startLoad(new BusCard(LI), "20", "654321");
		assertEquals("主账户余额不足,圈存失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backFromWaitingForTapDisarmsLoad() {
		BusCard card = new BusCard(ZHANG);
		ShadowCardIsoDep.tap(card);
		typeAmountAndPassword("20", "123456");
		// Going back before the second tap must drop the pending load.
		activity.back(null);
		ShadowCardIsoDep.tap(card);
		activity.back(null);
		ShadowCardIsoDep.tap(card);
		// Both later taps leave the balance at 50.0, so nothing was loaded.
		assertEquals("50.0", text(activity.findViewById(R.id.remaining_balance)));
	}

	@Test
	public void cardTakenAwayWhileWritingShowsWriteFailure() {
		// The card is torn away at the write, after the server has already debited the account.
		ShadowCardIsoDep.tearOnWrite = true;
		startLoad(new BusCard(ZHANG), "20", "123456");
		assertEquals("扣款成功,写卡失败", text(activity.findViewById(R.id.recharge_result)));
	}

	@Test
	public void onlineBalanceEnquiry() {
		ShadowCardIsoDep.tap(new BusCard(LI));
		// A null return means the call went through, and the balance is then read from the getter.
		assertNull(activity.getCardBankBalance(activity.getTransfer(), "654321"));
		assertEquals(15.0, activity.getCardBalance(), 0);
	}

	@Test
	public void cardToCardTransfer() {
		ShadowCardIsoDep.tap(new BusCard(WANG));
		// The transfer amount 10000 and fee 200 go with the account balance: 500.00 - 100.00 -
		// 2.00 = 398.00, read back in the assertion below.
		assertNull(activity.CardBankTransfer(activity.getTransfer(), "111111", ZHANG, 10000, 200, "张三", "PAZZ01"));
		activity.getCardBankBalance(activity.getTransfer(), "111111");
		assertEquals(398.0, activity.getCardBalance(), 0);
	}

	@Test
	public void transferFeeQuery() throws Exception {
		ShadowCardIsoDep.tap(new BusCard(WANG));
		assertNull(activity.getQueryFee(activity.getTransfer(), 10000, ZHANG, "王五"));
		// The fee is filled in asynchronously after the call returns.
		await(() -> activity.getFee() != null);
		assertEquals("200", activity.getFee());
		// a query the server refuses (it no longer knows the session) leaves no fee from the one before
		ClientEngine.getInstance().saveRMSData("30X-HPSessionID", "expired");
		// With a session id the server does not know, the query fails and getFee must return null,
		// not the 200 from before.
		assertNull(activity.getQueryFee(activity.getTransfer(), 10000, ZHANG, "王五"));
		assertNull(activity.getFee());
	}

	@Test
	public void cardBinLookup() throws Exception {
		// The bank name is filled in asynchronously.
		activity.getCardBin(WANG);
		await(() -> activity.getBankName() != null);
		assertEquals("中国工商银行", activity.getBankName());
		assertEquals(1, activity.getCardType());
		// that answer came compressed; a load that then fails on the network says so
		ClientEngine.APPSERVERURL = "http://127.0.0.1:1/hpaySft/";
		startLoad(new BusCard(ZHANG), "20", "123456");
		assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void paymentServerIsReachedOverHttps() {
		// The URL is the message, so a failure shows the actual value.
		assertTrue(ClientEngine.APPSERVERURL, ClientEngine.APPSERVERURL.startsWith("https://127.0.0.1:"));
	}

	@Test
	public void cardTransactionLog() {
		ShadowCardIsoDep.tap(new BusCard(ZHANG));
		List<Map<String, Object>> log = activity.getTranRecords(activity.getTransfer());
		// The card log holds two records; only the first is checked for time, type and price.
		assertEquals(2, log.size());
		assertEquals("20250301", log.get(0).get("time"));
		assertEquals(60, log.get(0).get("type"));
		assertEquals(20.0, log.get(0).get("price"));
	}

	/** tap the card, enter amount and password, tap again to load */
	private void startLoad(BusCard card, String amount, String password) {
		// First tap: reads the card so amount and password can be entered.
		ShadowCardIsoDep.tap(card);
		typeAmountAndPassword(amount, password);
		// Second tap: the load with the amount and password entered.
		ShadowCardIsoDep.tap(card);
	}

	private void typeAmountAndPassword(String amount, String password) {
		((EditText) activity.findViewById(R.id.recharge_money)).setText(amount);
		// The keypad is shown after the recharge button; its own clicks are not idled.
		click(R.id.recharge_button);
		for (char digit : password.toCharArray()) {
			key(activity.findViewById(R.id.number_code_view), String.valueOf(digit)).performClick();
		}
	}

	/**
	 * Depth-first search for a Button with exactly this text, so each PIN digit finds its key.
	 */
	private static View key(View view, String text) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = key(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Runs what the click posted to the main looper before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
