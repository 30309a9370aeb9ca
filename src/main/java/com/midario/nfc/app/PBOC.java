/*
 * Drives a PBOC contactless card with APDUs over a Transfer and keeps what it read for a later
 * online trade. ReadCard selects the application, sends GET PROCESSING OPTIONS, reads every record
 * the AFL lists plus the e-cash balance and limit, and for a trade asks for an ARQC. It stores the
 * tags and trade type in the instance. The Transfer is a static field shared by all instances and
 * set by each ReadCard. trade's card steps use it, so trade must follow ReadCard while the same
 * card is present.
 */
package com.midario.nfc.app;

import com.midario.nfc.BelTLV;
import com.midario.nfc.Record;
import com.midario.nfc.common.Utility;
import com.midario.nfc.transfer.Response;
import com.midario.nfc.transfer.Transfer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 银联PBOC借记/贷记应用(电子现金)的终端流程：选择应用、取处理选项、读记录和电子现金余额，联机交易时生成应用密文(ARQC)，
 * 拿到发卡行的回应后做发卡行认证(第二次GENERATE AC)并执行发卡行脚本(圈存即PUT DATA 9F79写入新余额)。
 */
public class PBOC {

	private static final String PPSE = "2PAY.SYS.DDF01";

	/** 当前卡片的连接，换卡时由cleanTransfer关闭 */
	private static Transfer transfer;

	private final OnlineService connector;

	/** 上次读卡得到的卡片数据 */
	public final Card card = new Card();

	/** 上次读卡的交易类型和标签(卡片数据、终端数据、应用密文)，联机交易时交给后台 */
	private byte tradeType;
	private Map<String, BelTLV> tags = new HashMap<String, BelTLV>();

	public PBOC(OnlineService connector) {
		this.connector = connector;
	}

	public static void cleanTransfer() {
		if (transfer != null) {
			try {
				transfer.close();
			} catch (IOException e) {
			}
			transfer = null;
		}
	}

	/**
	 * 读卡。trade：0只读卡，2圈存，4转账/消费，8余额查询；aid为空时从PPSE目录中选第一个应用；amount为金额(分)。
	 * trade不为0时还要卡片生成ARQC。任何一步失败都抛出异常。
	 */
	public void ReadCard(Transfer t, byte trade, String aid, BigDecimal amount) throws Exception {
		transfer = t;
		if (!t.isConnect()) {
			t.connect();
		}
		Map<String, BelTLV> found = new HashMap<String, BelTLV>();
		collect(selectApplication(t, aid), found);
		Date now = new Date();
		// Amount in fen as 12 BCD digits, e.g. 1234 becomes 00 00 00 00 12 34; longValue drops any
		// fraction.
		put(found, "9F02", String.format(Locale.US, "%012d", amount.longValue()));
		put(found, "9F03", "000000000000");
		put(found, "9F1A", "0156");
		put(found, "5F2A", "0156");
		put(found, "95", "0000000000");
		put(found, "9A", new SimpleDateFormat("yyMMdd", Locale.US).format(now));
		put(found, "9F21", new SimpleDateFormat("HHmmss", Locale.US).format(now));
		// Transaction type: top-up 60, transfer/purchase 40, balance query 31, read only 00.
		put(found, "9C", trade == 2 ? "60" : trade == 4 ? "40" : trade == 8 ? "31" : "00");
		put(found, "9F66", "46000000");
		put(found, "9F33", "E0E1C8");
		byte[] random = new byte[4];
		new SecureRandom().nextBytes(random);
		found.put("9F37", new BelTLV("9F37", random));

		// Fills the card's PDOL (9F38) from the tags above; a card without a PDOL gets 83 00.
		byte[] pdol = dolData(found.get("9F38"), found);
		ByteArrayOutputStream gpo = new ByteArrayOutputStream();
		gpo.write(0x83);
		gpo.write(pdol.length);
		gpo.write(pdol);
		collect(expect(t, command(0x80, 0xA8, 0x00, 0x00, gpo.toByteArray())), found);
		byte[] afl = value(found, "94");
		// Each AFL entry is 4 bytes: SFI in the top five bits, then first and last record; the
		// fourth byte is not used, e.g. 08 01 02 00 reads records 1 and 2 of SFI 1.
		for (int i = 0; i + 3 < afl.length; i += 4) {
			int sfi = (afl[i] & 0xFF) >> 3;
			for (int rec = afl[i + 1] & 0xFF; rec <= (afl[i + 2] & 0xFF); rec++) {
				collect(expect(t, readRecord(sfi, rec)), found);
			}
		}
		collect(expect(t, getData("9F79")), found);
		collect(expect(t, getData("9F77")), found);
		// Keeps a 5F34 entry, possibly valueless, in the tags later sent to the back end.
		if (!found.containsKey("5F34")) {
			found.put("5F34", new BelTLV("5F34", null));
		}
		if (trade != 0) {
			// P1 80 requests an ARQC, with data built from the card's CDOL1 (8C).
			collect(expect(t, command(0x80, 0xAE, 0x80, 0x00, dolData(found.get("8C"), found))), found);
		}

		String pan = Utility.hexString(value(found, "5A"));
		// The PAN is BCD padded with F, e.g. 1234567890123F becomes 1234567890123.
		card.pan = pan.indexOf('F') > -1 ? pan.substring(0, pan.indexOf('F')) : pan;
		// Balances are BCD in fen, e.g. 00 00 00 01 23 45 gives 123.45.
		card.ecashBalance = bcd(value(found, "9F79")) / 100.0;
		card.ecashBalanceLimit = bcd(value(found, "9F77")) / 100.0;
		tradeType = trade;
		tags = found;
	}

	/**
	 * 把上次读卡的数据连同密码交给后台做联机交易。成功时用后台返回的发卡行数据完成卡片交易：
	 * 圈存写卡失败先以notify.load报告，再以notify.notify通知结果。
	 */
	public void trade(TradeResultNotify notify, String pin, Object... params) throws Exception {
		OnlineTradeResponse resp = connector.trade(tradeType, tags, pin, params);
		if (resp.isOnlineSucc()) {
			boolean written = resp.getIcDatas() != null && complete(resp.getIcDatas());
			if (tradeType == 2 && !written) {
				notify.load(resp);
			}
		}
		notify.notify(resp);
	}

	/** 发卡行认证和脚本：71脚本、第二次GENERATE AC(要求卡片同意，即TC)、72脚本；卡片拒绝或离开时返回false */
	private boolean complete(Map<String, BelTLV> icDatas) {
		try {
			// Issuer data overrides read-card tags of the same name when CDOL2 is filled.
			Map<String, BelTLV> data = new HashMap<String, BelTLV>(tags);
			data.putAll(icDatas);
			boolean ok = runScript(icDatas.get("71"));
			Map<String, BelTLV> second = new HashMap<String, BelTLV>();
			// P1 40 asks for a TC, filled from CDOL2 (8D), and top bits 01 of 9F27 confirm the
			// card gave one. ok &= keeps a failed 71 script as failure without skipping this step.
			// The 72 script runs only when everything before it succeeded.
			collect(expect(transfer, command(0x80, 0xAE, 0x40, 0x00, dolData(tags.get("8D"), data))), second);
			ok &= (value(second, "9F27")[0] & 0xC0) == 0x40;
			return ok && runScript(icDatas.get("72"));
		} catch (Exception e) {
			return false;
		}
	}

	private boolean runScript(BelTLV script) throws IOException {
		if (script == null) {
			return true;
		}
		ByteArrayInputStream in = new ByteArrayInputStream((byte[]) script.getValues());
		// Only 86 (script command) elements are sent and other elements are skipped; the first
		// non-9000 reply stops the script.
		for (BelTLV cmd = BelTLV.parse(in); cmd != null; cmd = BelTLV.parse(in)) {
			if ("86".equals(cmd.getFlag()) && !transfer.transceive((byte[]) cmd.getValues()).isOkey()) {
				return false;
			}
		}
		return true;
	}

	/** 读卡片的交易日志(日志入口9F4D给出文件和条数，日志格式9F4F给出每条的数据元)；select为true时先选择应用 */
	public List<Record> getReadRecord(Transfer t, boolean select) throws Exception {
		if (!t.isConnect()) {
			t.connect();
		}
		if (select) {
			selectApplication(t, "");
		}
		Map<String, BelTLV> found = new HashMap<String, BelTLV>();
		collect(expect(t, getData("9F4D")), found);
		collect(expect(t, getData("9F4F")), found);
		byte[] entry = value(found, "9F4D");
		List<Record> records = new ArrayList<Record>();
		// Byte 0 of 9F4D is the log's SFI and byte 1 the record count; reading stops early at the
		// first record the card rejects.
		for (int rec = 1; rec <= (entry[1] & 0xFF); rec++) {
			Response r = t.transceive(readRecord(entry[0] & 0xFF, rec));
			if (!r.isOkey()) {
				break;
			}
			Map<String, String> fields = new HashMap<String, String>();
			int pos = 0;
			// Log records carry no tags: fields sit back to back at offsets given by 9F4F, e.g. 9A
			// 03 then 9C 01 puts the date in bytes 0-2 and the type in byte 3.
			for (String[] item : dol(found.get("9F4F"))) {
				int len = Integer.parseInt(item[1]);
				byte[] v = new byte[len];
				System.arraycopy(r.getBytes(), pos, v, 0, len);
				fields.put(item[0], Utility.hexString(v));
				pos += len;
			}
			// The 9F02 hex digits are read as decimal fen, e.g. 000000001050 gives 10.50.
			String money = fields.get("9F02");
			records.add(new Record(fields.get("9A"), fields.get("9C"), money == null ? null
					: new BigDecimal(Long.parseLong(money)).movePointLeft(2).toPlainString()));
		}
		return records;
	}

	private byte[] selectApplication(Transfer t, String aid) throws Exception {
		if (aid == null || aid.length() == 0) {
			Map<String, BelTLV> dir = new HashMap<String, BelTLV>();
			collect(expect(t, command(0x00, 0xA4, 0x04, 0x00, PPSE.getBytes("US-ASCII"))), dir);
			aid = Utility.hexString(value(dir, "4F"));
		}
		return expect(t, command(0x00, 0xA4, 0x04, 0x00, Utility.hex2byte(aid)));
	}

	/** 发送命令，状态字不是9000时抛出异常，否则返回数据 */
	private static byte[] expect(Transfer t, byte[] apdu) throws Exception {
		Response r = t.transceive(apdu);
		if (!r.isOkey()) {
			throw new Exception("卡片拒绝命令" + Utility.hexString(new byte[] { apdu[0], apdu[1] }) + "："
					+ Integer.toHexString(r.getSw()).toUpperCase(Locale.US));
		}
		return r.getBytes();
	}

	private static byte[] command(int cla, int ins, int p1, int p2, byte[] data) {
		// 5 header bytes, then the data, then a trailing Le byte left as 00 by the array's initial
		// value.
		byte[] apdu = new byte[data.length + 6];
		apdu[0] = (byte) cla;
		apdu[1] = (byte) ins;
		apdu[2] = (byte) p1;
		apdu[3] = (byte) p2;
		apdu[4] = (byte) data.length;
		System.arraycopy(data, 0, apdu, 5, data.length);
		return apdu;
	}

	private static byte[] readRecord(int sfi, int rec) {
		// P2 is SFI shifted left 3, ORed with 4 to mark P1 as a record number, e.g. SFI 1, record
		// 2 gives 00 B2 02 0C 00.
		return new byte[] { 0x00, (byte) 0xB2, (byte) rec, (byte) ((sfi << 3) | 4), 0x00 };
	}

	private static byte[] getData(String tag) {
		byte[] t = Utility.hex2byte(tag);
		return new byte[] { (byte) 0x80, (byte) 0xCA, t[0], t[1], 0x00 };
	}

	/** 把应答中的TLV(连同模板里的)都收进map */
	private static void collect(byte[] data, Map<String, BelTLV> into) throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		for (BelTLV tlv = BelTLV.parse(in); tlv != null; tlv = BelTLV.parse(in)) {
			into.put(tlv.getFlag(), tlv);
			// Bit 6 of the first tag byte marks a constructed element, whose children are
			// collected too; a later tag of the same name overwrites an earlier one.
			if ((Utility.hex2byte(tlv.getFlag())[0] & 0x20) != 0) {
				collect((byte[]) tlv.getValues(), into);
			}
		}
	}

	private static void put(Map<String, BelTLV> map, String tag, String hex) {
		map.put(tag, new BelTLV(tag, Utility.hex2byte(hex)));
	}

	private static byte[] value(Map<String, BelTLV> map, String tag) throws Exception {
		BelTLV tlv = map.get(tag);
		if (tlv == null || tlv.getValues() == null) {
			throw new Exception("卡片缺少数据" + tag);
		}
		return (byte[]) tlv.getValues();
	}

	/** 数据对象列表(DOL)：每项为{标签, 长度} */
	private static List<String[]> dol(BelTLV list) {
		List<String[]> items = new ArrayList<String[]>();
		byte[] d = list == null ? new byte[0] : (byte[]) list.getValues();
		for (int i = 0; i < d.length;) {
			int start = i;
			// Tags follow the same multi-byte rule as BelTLV.parse, then one length byte, e.g. 9F
			// 02 06 gives {9F02, 6}.
			if ((d[i++] & 0x1F) == 0x1F) {
				while ((d[i++] & 0x80) != 0) {
				}
			}
			byte[] tag = new byte[i - start];
			System.arraycopy(d, start, tag, 0, tag.length);
			items.add(new String[] { Utility.hexString(tag), String.valueOf(d[i++] & 0xFF) });
		}
		return items;
	}

	/** 按DOL拼出数据：已知的数据元按长度左补0或截取，未知的填0 */
	private static byte[] dolData(BelTLV list, Map<String, BelTLV> data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String[] item : dol(list)) {
			byte[] field = new byte[Integer.parseInt(item[1])];
			BelTLV tlv = data.get(item[0]);
			byte[] v = tlv == null || tlv.getValues() == null ? new byte[0] : (byte[]) tlv.getValues();
			int n = Math.min(v.length, field.length);
			// The value is right-aligned behind leading zeros; when it is longer than the field
			// only its first bytes are kept, e.g. 12 34 in a 4-byte field gives 00 00 12 34.
			System.arraycopy(v, 0, field, field.length - n, n);
			out.write(field, 0, field.length);
		}
		return out.toByteArray();
	}

	private static long bcd(byte[] value) {
		// Reads the hex digits as decimal, so it expects BCD, e.g. 01 23 gives 123.
		return Long.parseLong(Utility.hexString(value));
	}

	/** 卡片数据：卡号、电子现金余额和余额上限(元) */
	public static class Card {
		private String pan;
		private double ecashBalance;
		private double ecashBalanceLimit;

		public String getPan() {
			return pan;
		}

		public double getEcashBalance() {
			return ecashBalance;
		}

		public double getEcashBalanceLimit() {
			return ecashBalanceLimit;
		}
	}
}
