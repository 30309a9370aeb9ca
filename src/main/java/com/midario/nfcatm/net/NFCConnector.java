/*
 * Sends NFC card transactions and related queries to the payment server through HttpSFTConnector.
 * The static doPost matches one of three action names, reads positional String params, runs
 * sensitive values through SecureManager.des with mode 1, drops empty values and posts the table.
 * trade, the OnlineService entry point, turns a trade type and a map of EMV tag data into an
 * nfcPayment.do request. It then parses the response bytes as a Lua table into an
 * OnlineTradeResponse, running returned sensitive fields through des with mode 0.
 */
package com.midario.nfcatm.net;

import android.text.TextUtils;

import com.midario.framework.BaseActivity;
import com.midario.framework.ClientEngine;
import com.midario.framework.HPLog;
import com.midario.framework.HttpSFTConnector;
import com.midario.framework.LuaTableUtil;
import com.midario.framework.SecureManager;
import com.midario.nfc.BelTLV;
import com.midario.nfc.app.OnlineService;
import com.midario.nfc.app.OnlineTradeResponse;
import com.midario.nfc.common.Constants;
import com.midario.nfc.common.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import se.krka.kahlua.vm.LuaTable;

public class NFCConnector implements OnlineService {
	public static void doPost(final BaseActivity activity, final boolean showAlert,
			final String action, final Object... params) {
		// compareTo equal to 0 is an exact string match, and an unknown action posts nothing. The
		// params must be Strings in the order each branch reads them, or the cast or array access
		// throws.
		if (action.compareTo("subatmQueryFee20.do") == 0) {
			String accountType = (String) params[0];
			String amount = (String) params[1];
			String inCardNo = (String) params[2];
			String outCardNo = (String) params[3];
			String channel = (String) params[4];
			String account = (String) params[5];

			// An empty value is neither transformed nor sent, while accountType and channel are
			// sent untransformed.
			if (!TextUtils.isEmpty(amount)) {
				amount = SecureManager.getInstance().des(amount,
						1, null);
			}
			if (!TextUtils.isEmpty(inCardNo)) {
				inCardNo = SecureManager.getInstance().des(inCardNo,
						1, null);
			}
			if (!TextUtils.isEmpty(outCardNo)) {
				outCardNo = SecureManager.getInstance().des(outCardNo,
						1, null);
			}
			if (!TextUtils.isEmpty(account)) {
				account = SecureManager.getInstance().des(account,
						1, null);
			}

			Hashtable<String, String> p = new Hashtable<String, String>();
			if (!TextUtils.isEmpty(accountType)) {
				p.put("accountType", accountType);
			}
			if (!TextUtils.isEmpty(amount)) {
				p.put("amount", amount);
			}
			if (!TextUtils.isEmpty(inCardNo)) {
				p.put("inCardNo", inCardNo);
			}
			if (!TextUtils.isEmpty(outCardNo)) {
				p.put("outCardNo", outCardNo);
			}
			if (!TextUtils.isEmpty(channel)) {
				p.put("channel", channel);
			}
			if (!TextUtils.isEmpty(account)) {
				p.put("account", account);
			}

			// The response table returned by HttpSFTConnector.doPost is discarded, so callers
			// learn the outcome only through the framework.
			HttpSFTConnector.doPost(activity, action, p);
		} else if (action.compareTo("getBINInfo20.do") == 0) {
			String cardNo = (String) params[0];
			Hashtable<String, String> p = new Hashtable<String, String>();
			// With an empty card number the action is still posted, with an empty parameter table.
			if (!TextUtils.isEmpty(cardNo)) {
				cardNo = SecureManager.getInstance().des(cardNo,
						1, null);
				p.put("cardNo", cardNo);
			}
			HttpSFTConnector.doPost(activity, action, p);
		} else if (action.compareTo("nfcLoadResult.do") == 0) {
			String responseCode = (String) params[0];
			String orderTime = (String) params[1];
			String orderId = (String) params[2];
			orderId = SecureManager.getInstance().des(orderId,
					1, null);
			
			Hashtable<String, String> p = new Hashtable<String, String>();
			if (!TextUtils.isEmpty(responseCode)) {
				p.put("responseCode", responseCode);
			}
			if (!TextUtils.isEmpty(orderTime)) {
				p.put("orderTime", orderTime);
			}
			if (!TextUtils.isEmpty(orderId)) {
				p.put("orderID", orderId);
			}
			HttpSFTConnector.doPost(activity, action, p);
		}
	}

	@Override
	public OnlineTradeResponse trade(byte tradeType,
			Map<String, BelTLV> domains, String pin, Object... params)
			throws Exception {
		String transactionType;

		// Any code other than 8, 2, 4 or 6 throws here, before the card data is touched.
		switch (tradeType) {
		case 8:
			transactionType = "BalanceEnquiry.APReq";
			break;
		case 2:
			transactionType = "Load.APReq";
			break;
		case 4:
			transactionType = "Purchase";
			break;
		case 6:
			transactionType = "PurchaseAdvice.APReq";
			break;

		default:
			throw new Exception("NFCConnector: tradeType illegal");
		}

		String accountNumber2 = null, serviceInfo = null, fee = null, accountName = null;
		String merId = null, merName = null, sTerminalId = null, pOrderId = null, submitTime = null;

		try {
			// Only purchase (4) reads extra params, and it needs at least five. A missing or
			// non-String param is rethrown as a plain Exception with the cause's text.
			if (tradeType == 4) {
				accountNumber2 = (String) params[0];
				serviceInfo = (String) params[1];
				fee = (String) params[2];
				String param3 = (String) params[3];
				accountName = (String) params[4];
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("NFCConnector: " + e.toString());
		}
		// Purchase advice (6) needs five String params. Its index or cast failures are not wrapped
		// and reach the caller as they are.
		if (tradeType == 6) {
			merName = (String) params[0];
			sTerminalId = (String) params[1];
			pOrderId = (String) params[2];
			submitTime = (String) params[3];
			merId = (String) params[4];
		}

		// The format gives a 14-digit local timestamp, built fresh for every call.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String orderTime = sdf.format(new Date());

		String orderAmount = null;
		// Balance enquiry (8) sends no amount. Every other type needs tag 9F02 in the map, or get
		// returns null and the call throws.
		if (tradeType != 8) {
			orderAmount = Utils.byteArrayToHexString((byte[]) domains
					.get("9F02").getValues());
		}

		// card number, cut at the 'F' padding
		String accountNumber1 = Utils.byteArrayToHexString((byte[]) domains.get(
				"5A").getValues());
		// Searches for uppercase "F" only, so "1234567890123F" becomes "1234567890123". With no F
		// the full hex string is kept.
		int index = accountNumber1.indexOf("F");
		if (index > -1) {
			accountNumber1 = accountNumber1.substring(0, index);
		}

		String track2Data = Utils.byteArrayToHexString((byte[]) domains
				.get("57").getValues());
		// Track 2 keeps its "D" separator and is cut at the first "F": "1234D5678F" becomes
		// "1234D5678".
		index = track2Data.indexOf("F");
		if (index > -1) {
			track2Data = track2Data.substring(0, index);
		}

		// Keeps the first four hex digits, the YYMM part of the EMV expiry date. It throws if the
		// tag holds fewer than two bytes.
		String expireDate = Utils.byteArrayToHexString(
				(byte[]) domains.get("5F24").getValues()).substring(0, 4);

		// card sequence number, left-padded with zeros to three digits
		String ICNumber = "000";
		// The 5F34 entry itself must exist, and only a null value falls back to "000". A single
		// byte 0x01 gives "01", then "00001", then "001".
		Object sequenceNumber = domains.get("5F34").getValues();
		if (sequenceNumber != null) {
			ICNumber = Utils.byteArrayToHexString((byte[]) sequenceNumber);
		}
		if (TextUtils.isEmpty(ICNumber)) {
			ICNumber = "000";
		} else {
			ICNumber = "000" + ICNumber;
			ICNumber = ICNumber.substring(ICNumber.length() - 3,
					ICNumber.length());
		}

		// collect the IC data elements sent to the server
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Only the fifteen listed tags are copied as whole TLV encodings, in the map's iteration
		// order rather than the order tested here. A failed write skips that entry silently.
		for (Iterator<Map.Entry<String, BelTLV>> it = domains.entrySet().iterator(); it
				.hasNext();) {
			try {
				Map.Entry<String, BelTLV> entry = it.next();
				String tag = entry.getKey();
				BelTLV tlv = entry.getValue();
				if ("9F26".equals(tag)) {
					out.write(tlv.toBytes());
				} else if ("9F27".equals(tag)) {
					out.write(tlv.toBytes());
				} else if ("9F10".equals(tag)) {
					out.write(tlv.toBytes());
				} else if ("9F37".equals(tag)) {
					out.write(tlv.toBytes());
				} else if ("9F36".equals(tag)) {
					out.write(tlv.toBytes());
				} else if ("95".equals(tag)) {
					out.write(tlv.toBytes());
				} else if ("9A".equals(tag)) {
					out.write(tlv.toBytes());
				} else if ("9C".equals(tag)) {
					out.write(tlv.toBytes());
				} else if ("9F02".equals(tag)) {
					out.write(tlv.toBytes());
				} else if ("5F2A".equals(tag)) {
					out.write(tlv.toBytes());
				} else if ("82".equals(tag)) {
					out.write(tlv.toBytes());
				} else if ("9F1A".equals(tag)) {
					out.write(tlv.toBytes());
				} else if ("9F03".equals(tag)) {
					out.write(tlv.toBytes());
				} else if ("9F33".equals(tag)) {
					out.write(tlv.toBytes());
				} else if ("9F63".equals(tag)) {
					out.write(tlv.toBytes());
				}
			} catch (IOException e) {
			}
		}
		String DCData = Utils.byteArrayToHexString(out.toByteArray());

		Hashtable<String, String> p = new Hashtable<String, String>();

		// The channel comes from ClientEngine, not from NFCConfig.
		p.put("channel", ClientEngine.CHANNEL);
		p.put("transactionType", transactionType);
		p.put("orderTime", orderTime);

		if (!TextUtils.isEmpty(orderAmount)) {
			HPLog.i("orderAmount = ", orderAmount);
			orderAmount = SecureManager.getInstance().des(orderAmount,
					1, null);
			p.put("orderAmount", orderAmount);
		}

		if (!TextUtils.isEmpty(fee)) {
			HPLog.i("fee = ", fee);
			fee = SecureManager.getInstance().des(fee,
					1, null);
			p.put("fee", fee);
		}

		// The card number, PIN, track 2, ICNumber and DCData are mandatory and throw before any
		// request is made. The remaining fields are sent only when they are non-empty.
		if (TextUtils.isEmpty(accountNumber1)) {
			throw new Exception("NFCConnector: accountNumber1 null");
		}
		HPLog.i("accountNumber1 = ", accountNumber1);
		accountNumber1 = SecureManager.getInstance().des(accountNumber1,
				1, null);
		p.put("accountNumber1", accountNumber1);

		if (TextUtils.isEmpty(pin)) {
			throw new Exception("NFCConnector: pin null");
		}
		pin = SecureManager.getInstance().des(pin,
				1, null);
		p.put("pin", pin);

		if (TextUtils.isEmpty(track2Data)) {
			throw new Exception("NFCConnector: track2Data null");
		}
		track2Data = SecureManager.getInstance().des(track2Data,
				1, null);
		p.put("track2Data", track2Data);

		// The fallback reuses accountNumber1 after its des transform at the earlier step, so both
		// account fields carry the same transformed value.
		if (!TextUtils.isEmpty(accountNumber2)) {
			HPLog.i("accountNumber2 = ", accountNumber2);
			accountNumber2 = SecureManager.getInstance().des(accountNumber2,
					1, null);
			p.put("accountNumber2", accountNumber2);
		} else {
			p.put("accountNumber2", accountNumber1);
		}

		if (!TextUtils.isEmpty(expireDate)) {
			HPLog.i("expireDate = ", expireDate);
			expireDate = SecureManager.getInstance().des(expireDate,
					1, null);
			p.put("expireDate", expireDate);
		}

		// serviceInfo and address are sent without the des transform.
		if (!TextUtils.isEmpty(serviceInfo)) {
			HPLog.i("serviceInfo = ", serviceInfo);
			p.put("serviceInfo", serviceInfo);
		}

		if (TextUtils.isEmpty(ICNumber)) {
			throw new Exception("NFCConnector: ICNumber null");
		}
		HPLog.i("ICNumber = ", ICNumber);
		p.put("ICNumber", ICNumber);

		if (TextUtils.isEmpty(DCData)) {
			throw new Exception("NFCConnector: DCData null");
		}
		HPLog.i("DCData = ", DCData);
		DCData = SecureManager.getInstance().des(DCData,
				1, null);
		p.put("DCData", DCData);

		HPLog.i("accountName = ", accountName);
		if (!TextUtils.isEmpty(accountName)) {
			accountName = SecureManager.getInstance().des(accountName,
					1, null);
			p.put("accountName", accountName);
		}

		String address = (String) ClientEngine.getInstance().getGlobal(
				"address");
		HPLog.i("address = ", address);
		if (!TextUtils.isEmpty(address)) {
			p.put("address", address);
		}

		if (!TextUtils.isEmpty(merId)) {
			// In test mode a non-empty merchant id, and below a non-empty terminal id, is replaced
			// by a fixed value before the transform. Empty ones stay unsent.
			if(Constants.IsTest){
				merId = "123456789033330";
			}
			merId = SecureManager.getInstance().des(merId,
					1, null);
			p.put("merId", merId);
		}
		// Logged after the transform, so the log shows the transformed value or null.
		HPLog.i("merId = ", merId);

		if (!TextUtils.isEmpty(merName)) {
			merName = SecureManager.getInstance().des(merName,
					1, null);
			p.put("merName", merName);
		}
		HPLog.i("merName = ", merName);

		if (!TextUtils.isEmpty(sTerminalId)) {
			if(Constants.IsTest){
				sTerminalId = "00000001";
			}
			sTerminalId = SecureManager.getInstance().des(sTerminalId,
					1, null);
			p.put("terminalId", sTerminalId);
		}
		HPLog.i("terminalId = ", sTerminalId);

		if (!TextUtils.isEmpty(pOrderId)) {
			pOrderId = SecureManager.getInstance().des(pOrderId,
					1, null);
			p.put("orderId", pOrderId);
		}
		HPLog.i("orderId = ", pOrderId);

		if (!TextUtils.isEmpty(submitTime)) {
			submitTime = SecureManager.getInstance().des(submitTime,
					1, null);
			p.put("submitTime", submitTime);
		}
		HPLog.i("submitTime = ", submitTime);

		p.put("encrFlag", "1");
		// Posts with this connector as the first argument and reads the reply's "respData" bytes
		// below.
		Hashtable<String, Object> resp = HttpSFTConnector.doPost(this,
				"nfcPayment.do", p);

		// The request's transaction type is set first, so a failed or unparseable reply still
		// reports it. A successful reply overwrites it with the server's value.
		OnlineTradeResponse results = new OnlineTradeResponse();
		results.setTransactionType(transactionType);
		// Every exception from here on, including the ones thrown inside, a null resp or a bad
		// cast, is caught below. After the request is posted, trade therefore returns a failed
		// result rather than throwing.
		try {
			LuaTable luaTable = LuaTableUtil
					.stringToLuaTable((byte[]) resp.get("respData"));
			if (luaTable == null) {
				results.setOnlineSucc(false);
				results.setOnlineErrMessage(null);
			} else {
				// Lua numbers arrive as Double, so 0.0 becomes "0". A missing key or any other
				// type leaves "1", which counts as failure.
				Object rc = luaTable.rawget("responseCode");
				String responseCode = "1";
				if (rc != null) {
					if (rc instanceof Double) {
						responseCode = String.valueOf(((Double) rc).intValue());
					} else if (rc instanceof String) {
						responseCode = (String) rc;
					}
				}

				// A String code is stored as received and a Double as its integer text. Any other
				// type throws on the cast and ends in the catch.
				results.setResponseCode(rc instanceof Double ? responseCode : (String) rc);
				// Success requires exactly "0".
				if (responseCode.compareTo("0") == 0) {
					results.setOnlineSucc(true);

					try {
						// rawget returns null for a missing key and casting null does not throw.
						// The "null" exceptions therefore fire only on a non-String value, and a
						// missing field becomes null.
						transactionType = (String) luaTable
								.rawget("transactionType");
					} catch (Exception e) {
						e.printStackTrace();
						throw new Exception(
								"NFCConnector.result: transactionType null");
					}
					results.setTransactionType(transactionType);

					String orderTime1;
					try {
						orderTime1 = (String) luaTable.rawget("orderTime");
					} catch (Exception e) {
						e.printStackTrace();
						throw new Exception(
								"NFCConnector.result: orderTime null");
					}
					results.setOrderTime(orderTime1);
					try {
						String merchantId = (String) luaTable
								.rawget("merchantId");
						results.setMerchantId(merchantId);
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						String merchantName = (String) luaTable
								.rawget("merchantName");
						results.setMerchantName(merchantName);
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						String terminalId = (String) luaTable
								.rawget("terminalId");
						results.setTerminalId(terminalId);
					} catch (Exception e) {
						e.printStackTrace();
					}

					String orderId = null;
					try {
						orderId = (String) luaTable.rawget("orderID");
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (!TextUtils.isEmpty(orderId)) {
						orderId = SecureManager.getInstance().des(orderId,
								0, null);
						HPLog.e("orderId", orderId);
						results.setOrderId(orderId);
					}

					try {
						String settleDate = (String) luaTable
								.rawget("settleDate");
						results.setSettleDate(settleDate);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Reset so that a missing reply field cannot echo the request's own
					// orderAmount. accountNumber1 and fee are reset for the same reason.
					orderAmount = null;
					try {
						orderAmount = (String) luaTable.rawget("orderAmount");
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (!TextUtils.isEmpty(orderAmount)) {
						orderAmount = SecureManager.getInstance().des(
								orderAmount, 0, null);
						results.setOrderAmount(orderAmount);
					}

					accountNumber1 = null;
					try {
						accountNumber1 = (String) luaTable
								.rawget("accountNumber1");
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (!TextUtils.isEmpty(accountNumber1)) {
						accountNumber1 = SecureManager.getInstance().des(
								accountNumber1, 0,
								null);
						results.setAccountNumber1(accountNumber1);
					}

					try {
						String transSerialNumber = (String) luaTable
								.rawget("transSerialNumber");
						results.setTransSerialNumber(transSerialNumber);
					} catch (Exception e) {
						e.printStackTrace();
					}

					String accountBalance = null;
					try {
						accountBalance = (String) luaTable
								.rawget("accountBalance");
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (!TextUtils.isEmpty(accountBalance)) {
						accountBalance = SecureManager.getInstance().des(
								accountBalance, 0,
								null);
						HPLog.e("accountBalance", accountBalance);
						results.setAccountBalance(accountBalance);
					}

					String creditAcctBal = null;
					try {
						creditAcctBal = (String) luaTable
								.rawget("creditAcctBal");
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Shares the setter with accountBalance, so when both are present the credit
					// balance replaces it.
					if (!TextUtils.isEmpty(creditAcctBal)) {
						creditAcctBal = SecureManager.getInstance().des(
								creditAcctBal, 0,
								null);
						results.setAccountBalance(creditAcctBal);
					}
					fee = null;
					try {
						fee = (String) luaTable.rawget("fee");
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (!TextUtils.isEmpty(fee)) {
						fee = SecureManager.getInstance().des(fee,
								0, null);
						results.setFee(fee);
					}

					try {
						// DCData is overwritten on every path, with null when the key is absent,
						// so the request's DCData never leaks into the result.
						DCData = (String) luaTable.rawget("DCData");
					} catch (Exception e) {
						e.printStackTrace();
						throw new Exception("NFCConnector.result: DCData null");
					}
					if (!TextUtils.isEmpty(DCData)) {
						byte[] datas = Utils.hexStringToByteArray(DCData);
						ByteArrayInputStream in = new ByteArrayInputStream(datas);

						Map<String, BelTLV> icDatas = new HashMap<String, BelTLV>();
						// Reads TLV entries until BelTLV.parse returns null. A repeated tag keeps
						// its last value because HashMap.put replaces it.
						while (true) {
							BelTLV tlv = BelTLV.parse(in);
							if (tlv == null) {
								break;
							}
							icDatas.put(tlv.getFlag(), tlv);
						}

						results.setIcDatas(icDatas);
					}
				} else {
					results.setOnlineSucc(false);

					// A non-String errMessage throws on the cast and lands in the catch, which
					// stores the exception text instead.
					String errMessage = (String) luaTable.rawget("errMessage");
					results.setOnlineErrMessage(errMessage);
				}
			}
		} catch (Exception e) {
			results.setOnlineSucc(false);
			results.setOnlineErrMessage(e.toString());
		}

		return results;
	}

}
