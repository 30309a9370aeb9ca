/*
 * Robolectric unit tests of the NFC and framework helpers used by the recharge screen: the field
 * cipher, date and thumbnail helpers, unzip, TLV and Lua parsing, and a full PBOC load against a
 * BusCard. Each test calls the helpers directly with input built in the test. The PBOC test uses
 * an in-test Transfer that passes each APDU straight to the card. It also uses an online handler
 * that records the tags sent and answers with a fixed success response.
 */
package com.syvezo.busrecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.midario.framework.CommonUtils;
import com.midario.framework.FileUtil;
import com.midario.framework.LuaTableUtil;
import com.midario.framework.SecureManager;
import com.midario.nfc.BelTLV;
import com.midario.nfc.app.OnlineTradeResponse;
import com.midario.nfc.app.PBOC;
import com.midario.nfc.app.TradeResultNotify;
import com.midario.nfc.common.Utility;
import com.midario.nfc.common.Utils;
import com.midario.nfc.transfer.Response;
import com.midario.nfc.transfer.Transfer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.krka.kahlua.vm.LuaTable;
import stubdevice.BusCard;

/**
 * Faults in the NFC base: field encryption, TLV and Lua parsing, the PBOC steps against the stand-in card, and the
 * framework's date, thumbnail and unzip helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcPartsTest {

	@Test
	public void fieldEncryptionRoundTrip() {
		SecureManager secure = SecureManager.getInstance();
		// Mode 1 encrypts and mode 0 decrypts; the null key takes the cipher's default key.
		String cipher = secure.des("张三 6217", 1, null);
		// Upper-case hex in groups of 16 characters, one group per 8-byte block.
		assertTrue(cipher.matches("([0-9A-F]{16})+"));
		assertEquals("张三 6217", secure.des(cipher, 0, null));
		// Null input gives null rather than an exception.
		assertNull(secure.des(null, 1, null));
		// the block helper reads what the field cipher writes
		byte[] key = Utility.hex2byte("0123456789ABCDEF");
		String pan = secure.des("6217003810000000017", 1, key);
		// desOTA takes the plain text as hex of its bytes and must give the same cipher text as
		// the field cipher with that key.
		assertEquals(pan, Utility.desOTA(Utility.hexString("6217003810000000017".getBytes()), 1, key));
		// Decrypting the hex cipher bytes gives back the card number's bytes.
		assertEquals("6217003810000000017", new String(Utility.desOTA(Utility.hex2byte(pan), 0, key)));
	}

	@Test
	public void dateAndThumbnailHelpers() {
		// Single-digit month and day are padded to two digits.
		assertEquals("2025-03-01", CommonUtils.dateToString("2025-3-1"));
		Bitmap thumb = CommonUtils.createThumbImage(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		// A 100 px high image yields a 50 px high thumbnail.
		assertEquals(50, thumb.getHeight());
	}

	@Test
	public void unzipCreatesNestedFolders() throws IOException {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		// Only a file entry is written, with no entries for a or a/b, so UnZipFolder has to create
		// both folders itself.
		out.putNextEntry(new ZipEntry("a/b/c.txt"));
		out.write("c".getBytes());
		out.close();
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		assertTrue(FileUtil.UnZipFolder(new ByteArrayInputStream(zip.toByteArray()), dir.getPath()));
		assertTrue(new File(dir, "a/b/c.txt").isFile());
	}

	@Test
	public void tlvParsing() throws IOException {
		// Tag 9F26 with length 02 and value A1B2; a lone 00 byte; then tag 70 whose 81 80 length
		// gives 0x80 = 128 bytes, followed by those 128 zero bytes.
		byte[] data = Utils.hexStringToByteArray("9F2602A1B2" + "00" + "708180" + "00".repeat(128));
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		BelTLV first = BelTLV.parse(in);
		assertEquals("9F26", first.getFlag());
		// Writing the first element back gives the exact bytes read.
		assertEquals("9F2602A1B2", Utils.byteArrayToHexString(first.toBytes()));
		// The second parse still yields the 128-byte value, so the 00 byte between the elements
		// was passed over.
		assertEquals(128, ((byte[]) BelTLV.parse(in).getValues()).length);
		// At the end of the stream parse returns null, not an exception.
		assertNull(BelTLV.parse(in));
		try {
			// Length 08 announces 8 value bytes but only 2 follow, so the parse must fail.
			BelTLV.parse(new ByteArrayInputStream(Utils.hexStringToByteArray("9F2608A1B2")));
			throw new AssertionError("a cut TLV was read");
		} catch (IOException expected) {
		}
	}

	@Test
	public void luaAnswerParsing() {
		// The Java text holds a Lua string with an escaped quote, which must come back as a plain
		// quote.
		LuaTable t = LuaTableUtil.stringToLuaTable("return {fee=12.7,list={{NAME_CN=\"工行\\\"\"}},ok='y'}".getBytes());
		// Lua numbers come back as Double.
		assertEquals(12.7, t.rawget("fee"));
		assertEquals("工行\"", LuaTableUtil.getArray((LuaTable) t.rawget("list")).get(0).rawget("NAME_CN"));
		// Cut-off Lua source gives null rather than an exception.
		assertNull(LuaTableUtil.stringToLuaTable("{fee=".getBytes()));
	}

	/** a forged issuer answer: the card refuses issuer authentication, the load is reported unwritten */
	@Test
	public void pbocReportsLoadUnwrittenWhenIssuerIsNotAuthenticated() throws Exception {
		final BusCard card = new BusCard(BusRechargeActivityTest.ZHANG);
		// Each APDU goes straight to the card and each answer is wrapped in a Response; connect
		// and close do nothing.
		Transfer transfer = new Transfer() {
			public boolean isConnect() {
				return true;
			}

			public void connect() {
			}

			public void close() {
			}

			public Response transceive(byte[] apdu) {
				return new Response(card.transceive(apdu));
			}
		};
		final Map<String, BelTLV> sent = new HashMap<String, BelTLV>();
		// The online step records every tag sent and always returns success with a fixed tag 91 in
		// the IC data.
		PBOC pboc = new PBOC((type, tags, pin, args) -> {
			sent.putAll(tags);
			OnlineTradeResponse resp = new OnlineTradeResponse();
			resp.setOnlineSucc(true);
			Map<String, BelTLV> ic = new HashMap<String, BelTLV>();
			ic.put("91", new BelTLV("91", Utils.hexStringToByteArray("00000000000000003030")));
			resp.setIcDatas(ic);
			return resp;
		});
		// The amount 2000 is read as 000000002000 in tag 9F02, checked below.
		pboc.ReadCard(transfer, (byte) 2, "", new BigDecimal(2000));
		final List<String> calls = new ArrayList<String>();
		pboc.trade(new TradeResultNotify() {
			public void load(OnlineTradeResponse resp) {
				calls.add("load");
			}

			public void notify(OnlineTradeResponse resp) {
				calls.add("notify");
			}
		}, "123456");
		// load is called before notify, each once.
		assertEquals("[load, notify]", calls.toString());
		assertEquals("000000002000", Utils.byteArrayToHexString((byte[]) sent.get("9F02").getValues()));
		// The 9F26 value sent is 8 bytes long.
		assertEquals(8, ((byte[]) sent.get("9F26").getValues()).length);
		assertTrue(sent.containsKey("5F34"));
		// A second read with mode 0 and amount 0 reads the card back after the trade.
		pboc.ReadCard(transfer, (byte) 0, "", new BigDecimal(0));
		// ZHANG's e-cash balance is still 50.0, so the card wrote nothing for the load.
		assertEquals(50.0, pboc.card.getEcashBalance(), 0);
		// The PAN read from the card contains no F.
		assertFalse(pboc.card.getPan().contains("F"));
	}
}
