/*
 * Reacts to NFC discovery intents by wrapping an IsoDep tag in an IsoTransfer kept in a field. Its
 * public methods read the card through PBOC, copy results into one shared CardInfo, and start
 * online trades or server posts through NFCConnector. Replies come back through the callbacks
 * notify, load and netResponse, which fill the same CardInfo and the fee field, so getters such as
 * getBankName or getFee show only the latest reply. Action methods return an error message string,
 * or null on success.
 */
package com.midario.nfcatm;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.text.TextUtils;

import com.midario.framework.BaseActivity;
import com.midario.framework.ClientEngine;
import com.midario.framework.CommonUtils;
import com.midario.framework.HPLog;
import com.midario.framework.LuaTableUtil;
import com.midario.nfc.Record;
import com.midario.nfc.app.OnlineTradeResponse;
import com.midario.nfc.app.PBOC;
import com.midario.nfc.app.TradeResultNotify;
import com.midario.nfc.sdk.CardInfo;
import com.midario.nfc.transfer.IsoTransfer;
import com.midario.nfc.transfer.Transfer;
import com.midario.nfcatm.net.NFCConnector;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import se.krka.kahlua.vm.LuaTable;

@SuppressLint("NewApi")
public class NFCActivity extends BaseActivity implements TradeResultNotify {
	/**
	 * Static, so tag handling is serialised across every instance of this activity, not only
	 * within one.
	 */
	private static final Object TAG_LOCK = new Object();

	private IsoTransfer transfer;
	private PBOC pboc;
	private CardInfo card;
	private String fee;
	private boolean wrote;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A single CardInfo is reused for every read, so fields not touched by a later read keep
		// their earlier values.
		pboc = new PBOC(new NFCConnector());
		card = new CardInfo();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void runDoTag(final Tag tag) {
		synchronized (TAG_LOCK) {
			doTag(tag);
		}
	}

	private void doTag(final Tag tag) {
		IsoDep iso = IsoDep.get(tag);
		if (iso != null) {
			// PBOC's static transfer state is cleared before the new transfer is stored; a tag
			// without IsoDep leaves the previous transfer in place.
			PBOC.cleanTransfer();
			setTransfer(new IsoTransfer(iso));
		}
	}

	public IsoTransfer getTransfer() {
		return transfer;
	}

	public void setTransfer(final IsoTransfer transfer) {
		this.transfer = transfer;
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		initNFC(intent);
	}

	private void initNFC(final Intent intent) {
		final String action = intent.getAction();
		// Intents with an empty action, other actions, or no tag extra are ignored.
		if (!TextUtils.isEmpty(action)) {
			Tag tag = null;
			if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
					|| NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
				tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			}
			if (tag != null) {
				runDoTag(tag);
			}
		}
	}

	public String getFee() {
		return fee;
	}

	private void setFee(final String fee) {
		this.fee = fee;
	}

	public boolean getWrote() {
		return wrote;
	}

	private void setWrote(final boolean wrote) {
		this.wrote = wrote;
	}

	public void setAddress(final String address) {
		// The address is stored as the global named "address" in ClientEngine.
		ClientEngine.getInstance().saveGlobal("address", address);
	}

	/**
	 * The trade byte selects the PBOC read; callers pass 0, 2, 4 or 8. The amount goes through a
	 * string into BigDecimal, so 500 becomes exactly 500. Only the number and e-cash fields are
	 * refreshed, and any exception yields null instead of the card.
	 */
	private CardInfo ReadCard(final IsoTransfer t, final byte trade,
			final int money) {
		try {
			pboc.ReadCard(t, trade, "", new BigDecimal(money + ""));
			card.setCardNumber(pboc.card.getPan());
			card.setEcashBalance(pboc.card.getEcashBalance());
			card.setEcashBalanceLimit(pboc.card.getEcashBalanceLimit());
		} catch (final Exception ex) {
			ex.printStackTrace();
			HPLog.d("read card error", ex.getMessage());
			return null;
		}
		return card;
	}

	public CardInfo getCardInfo(final IsoTransfer t) {
		return ReadCard(t, (byte) 0, 0);
	}

	public void getCardBin(final String cardNum) {
		// Bank name and type are cleared first; the lookup result is applied later in netResponse
		// under "getBINInfo20.do". A failed post is only printed.
		card.setBankName(null);
		card.setCardType(0);
		try {
			NFCConnector.doPost(this, true, "getBINInfo20.do", cardNum);
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	public List<Map<String, Object>> getTranRecords(final Transfer t) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			List<Record> records = pboc.getReadRecord(t, true);

			if (records.size() > 0) {
				for (int i = 0; i < records.size(); i++) {
					Record r = records.get(i);
					// Records without an amount are skipped. A read or parse failure returns null,
					// not the records collected so far.
					if (r != null && r.getTranMoney() != null) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("time", "20" + r.getDate());
						int type;
						// Digit-only types parse as decimal, others as hex: "12" gives 12 and "0A"
						// gives 10. An empty type counts as digits, fails to parse, and makes the
						// method return null.
						if (TextUtils.isDigitsOnly(r.getType())) {
							type = Integer.parseInt(r.getType());
						} else {
							type = Integer.parseInt(r.getType(), 16);
						}
						map.put("type", type);
						map.put("price",
								Double.parseDouble(r.getTranMoney()));
						list.add(map);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return list;
	}

	public String getCardBankBalance(final IsoTransfer t,
			final String password) {
		// Locks on this activity, so balance queries and transfers cannot overlap; debit and fee
		// queries take no such lock.
		synchronized (this) {
			if (ReadCard(t, (byte) 8, 0) != null) {
				try {
					// This activity is passed as the result receiver; the balance itself arrives
					// later through notify.
					pboc.trade(NFCActivity.this, password);
				} catch (Exception ex) {
					return ex.getMessage();
				}
				return null;
			}
			return "读卡失败";
		}
	}

	public String getQueryFee(final IsoTransfer t, final int money,
			final String inputCardNum, final String userName) {
		String msg = null;
		setFee(null);
		// The fee, cleared above, is set only when netResponse handles "subatmQueryFee20.do". The
		// post sends "K", the amount, the entered card number, the card's PAN, the channel and the
		// user name.
		if (getCardInfo(t) != null) {
			try {
				NFCConnector.doPost(this, true, "subatmQueryFee20.do", "K", money + "", inputCardNum,
								card.getCardNumber(),
								ClientEngine.CHANNEL, userName);
			} catch (Exception ex) {
				msg = ex.getMessage();
			}
		} else {
			msg = "读卡失败";
		}
		return msg;
	}

	public String CardBankTransfer(final IsoTransfer t,
			final String password, final String inputCardNum, final int money,
			final int fee, final String userName, final String transType) {
		synchronized (this) {
			// Reads in mode 4 with the transfer amount, then sends the destination card, type,
			// fee, channel and user name with the trade.
			if (ReadCard(t, (byte) 4, money) != null) {
				try {
					pboc.trade(NFCActivity.this, password, inputCardNum, transType,
							fee + "", ClientEngine.CHANNEL, userName);
				} catch (Exception ex) {
					return ex.getMessage();
				}
				return null;
			}
			return "读卡失败";
		}
	}

	public String CardBankDebit(final IsoTransfer t, final String password,
			final int money) {
		String msg = null;
		if (ReadCard(t, (byte) 2, money) != null) {
			try {
				// The load counts as written until load() reports a failed card write.
				setWrote(true);
				pboc.trade(NFCActivity.this, password);
				// A normal return clears the flag; an exception leaves it true.
				setWrote(false);
			} catch (Exception ex) {
				msg = ex.getMessage();
			}
		} else {
			msg = "读卡失败";
		}
		return msg;
	}

	public String getBankName() {
		return card.getBankName();
	}

	public int getCardType() {
		return card.getCardType();
	}

	public double getCardBalance() {
		return card.getCardBalance();
	}

	@Override
	public void notify(final OnlineTradeResponse result) {
		if (result.isOnlineSucc()) {
			// Only successful responses are handled, and the transaction type must match exactly.
			// A "Purchase" response changes nothing.
			if (result.getTransactionType().compareTo(
					"BalanceEnquiry.APReq") == 0) {
				if (!TextUtils.isEmpty(result.getAccountBalance())) {
					card.setCardBalance(Double.valueOf(CommonUtils
							.formatMoneyDouble(result.getAccountBalance())));
				} else {
					// An empty balance string is recorded as zero, not left at the earlier value.
					card.setCardBalance(0d);
				}
			} else if (result.getTransactionType().compareTo(
					"Purchase") == 0) {

			} else if (result.getTransactionType().compareTo(
					"Load.APReq") == 0 && getWrote()) {
				String time = result.getOrderTime();
				String orderId = result.getOrderId();
				// Posts result status "0" with the order time and id, and only while the debit
				// flag is set.
				NFCConnector.doPost(this, false, "nfcLoadResult.do", "0", time, orderId);
				setWrote(true);
			}
		}
	}

	@Override
	public final void load(final OnlineTradeResponse result) {
		String time = result.getOrderTime();
		String orderId = result.getOrderId();
		// Posts result status "1" for the same order, then clears the flag, so a later Load.APReq
		// posts nothing.
		NFCConnector.doPost(this, false, "nfcLoadResult.do", "1", time, orderId);
		setWrote(false);
	}

	@Override
	public boolean netResponse(final String action,
			final Hashtable<String, Object> resp) {
		boolean result = false;
		// The base class gets the first chance; only when it claims the action is true returned,
		// otherwise this class handles it and returns false.
		if (super.netResponse(action, resp)) {
			result = true;
		} else if (action.compareTo("getBINInfo20.do") == 0) {
			byte[] data = (byte[]) resp.get("respData");
			LuaTable t = (LuaTable) LuaTableUtil.stringToLuaTable(data,
					isDataCompiled).rawget("list");
			Vector<LuaTable> vector = LuaTableUtil.getArray(t);
			// Bank name and type are set only when exactly one entry comes back; otherwise they
			// stay cleared, as getCardBin left them.
			if (vector != null && vector.size() == 1) {
				String cardType = (String) vector.get(0).rawget("CARD_TYPE");
				String bankName = (String) vector.get(0).rawget("NAME_CN");
				card.setBankName(bankName);
				// Unlike the fee branch, a non-numeric CARD_TYPE is not caught here and propagates
				// out of netResponse.
				card.setCardType(Integer.parseInt(cardType));
			}
		} else if (action.compareTo("subatmQueryFee20.do") == 0) {
			// Any failure here, such as a missing fee, is swallowed; the fee stays null, as
			// getQueryFee cleared it.
			try {
				byte[] data = (byte[]) resp.get("respData");
				LuaTable t = LuaTableUtil.stringToLuaTable(data);
				Double d = (Double) t.rawget("fee");
				// intValue truncates toward zero, so a fee of 12.7 becomes "12".
				String fee = String.valueOf(d.intValue());
				if (TextUtils.isEmpty(fee)) {
					setFee(null);
				} else {
					setFee(fee);
				}
			} catch (Exception ex) {
			}
		}
		return result;
	}
}
