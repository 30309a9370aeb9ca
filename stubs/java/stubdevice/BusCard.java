// Stand-in for a UnionPay (PBOC) bank card used as the bus card: a device, not rebuilt. It answers the ISO 7816
// APDUs a terminal sends over NFC (IsoDep) from its own data in /stubdata/nfc_cards.json (card number, track 2,
// expiry, e-cash balance and limit, transaction log) and takes a load (PUT DATA 9F79) that its issuer signs.
// Cryptograms are this project's own: 3DES CBC-MAC with the card's key (shared with the replacement server's
// account), ARQC over amount, unpredictable number, ATC and issuer application data (balance and limit).
package stubdevice;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BusCard {

	private static final String AID = "A000000333010101";
	private static final String PDOL = "9F66049F02069F03069F1A0295055F2A029A039C019F3704";
	private static final String CDOL1 = "9F02069F03069F1A0295055F2A029A039F21039C019F3704";
	private static final String CDOL2 = "8A02910A";
	private static final String LOG_FORMAT = "9A039F21039F02069C01";
	private static final int LOG_SFI = 11, LOG_SIZE = 10;

	private final byte[] record;
	private final byte[] key;
	private final long limit;
	private long balance;
	private int atc;
	private final List<byte[]> log = new ArrayList<byte[]>();

	// the current transaction
	private boolean selected;
	private int acCount = -1;
	private boolean issuerAuthenticated;
	private Map<String, byte[]> terminal = new HashMap<String, byte[]>();
	private byte[] arqc;

	/** the card personalised with this card number */
	public BusCard(String pan) {
		JsonObject card = null;
		try (Reader r = new InputStreamReader(BusCard.class.getResourceAsStream("/stubdata/nfc_cards.json"), "UTF-8")) {
			for (JsonElement e : JsonParser.parseReader(r).getAsJsonArray()) {
				if (e.getAsJsonObject().get("pan").getAsString().equals(pan)) {
					card = e.getAsJsonObject();
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		if (card == null) {
			throw new IllegalArgumentException("no card " + pan);
		}
		String expiry = card.get("expiry").getAsString();
		key = hex(card.get("key").getAsString());
		balance = card.get("balance").getAsLong();
		limit = card.get("limit").getAsLong();
		record = tlv("70", cat(tlv("57", hex(padF(pan + "D" + expiry.substring(0, 4) + "2200000000000"))),
				tlv("5A", hex(padF(pan))), tlv("5F24", hex(expiry)), tlv("5F34", hex(card.get("psn").getAsString())),
				tlv("8C", hex(CDOL1)), tlv("8D", hex(CDOL2))));
		for (JsonElement e : card.getAsJsonArray("log")) {
			JsonObject o = e.getAsJsonObject();
			log.add(hex(o.get("date").getAsString() + o.get("time").getAsString()
					+ String.format("%012d", o.get("amount").getAsLong()) + o.get("type").getAsString()));
		}
	}

	/** one command APDU in, the response data and status word out */
	public byte[] transceive(byte[] apdu) {
		// The class byte apdu[0] is never checked; a real card answers an unsupported class with
		// 6E00.
		int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
		byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
		switch (ins) {
		case 0xA4:
			return select(data);
		case 0xA8:
			return selected ? gpo(data) : sw("6985");
		case 0xB2:
			// Only the SFI is taken from P2. A real card also requires P2's low three bits to be
			// 100 and rejects other values.
			return readRecord(p1, p2 >> 3);
		case 0xCA:
			return getData(String.format("%02X%02X", p1, p2));
		case 0xAE:
			return generateAc(p1, data);
		case 0xDA:
			return putData(String.format("%02X%02X", p1, p2), data);
		default:
			return sw("6D00");
		}
	}

	private byte[] select(byte[] name) {
		if (new String(name).equals("2PAY.SYS.DDF01")) {
			return ok(tlv("6F", cat(tlv("84", name),
					tlv("A5", tlv("BF0C", tlv("61", cat(tlv("4F", hex(AID)), tlv("87", hex("01")))))))));
		}
		selected = Arrays.equals(name, hex(AID));
		acCount = -1;
		if (!selected) {
			return sw("6A82");
		}
		return ok(tlv("6F", cat(tlv("84", name), tlv("A5", cat(tlv("50", "PBOC DEBIT".getBytes()), tlv("9F38", hex(PDOL)))))));
	}

	private byte[] gpo(byte[] data) {
		// The first two bytes are skipped unread. A real card checks that they are tag 83 followed
		// by a length that matches the PDOL.
		terminal = fields(PDOL, Arrays.copyOfRange(data, 2, data.length));
		atc++;
		acCount = 0;
		issuerAuthenticated = false;
		return ok(tlv("77", cat(tlv("82", hex("7C00")), tlv("94", hex("08010100")))));
	}

	private byte[] readRecord(int rec, int sfi) {
		if (sfi == 1 && rec == 1) {
			return ok(record);
		}
		if (sfi == LOG_SFI && rec >= 1 && rec <= log.size()) {
			return ok(log.get(rec - 1));
		}
		return sw("6A83");
	}

	private byte[] getData(String tag) {
		if (tag.equals("9F79")) {
			return ok(tlv(tag, bcd(balance)));
		} else if (tag.equals("9F77")) {
			return ok(tlv(tag, bcd(limit)));
		} else if (tag.equals("9F36")) {
			return ok(tlv(tag, atc()));
		} else if (tag.equals("9F4D")) {
			return ok(tlv(tag, new byte[] { LOG_SFI, LOG_SIZE }));
		} else if (tag.equals("9F4F")) {
			return ok(tlv(tag, hex(LOG_FORMAT)));
		}
		return sw("6A88");
	}

	/** first: ARQC (online) over CDOL1 data; second: issuer authentication over CDOL2 (ARC, ARPC), TC or AAC */
	private byte[] generateAc(int p1, byte[] data) {
		// The first GENERATE AC always answers with an ARQC (CID 80), whatever P1 requests. A real
		// card never returns a higher cryptogram than P1 asks for, so a request for an AAC gets an
		// AAC.
		if (acCount == 0) {
			terminal.putAll(fields(CDOL1, data));
			byte[] iad = cat(bcd(balance), bcd(limit));
			arqc = mac(key, cat(terminal.get("9F02"), terminal.get("9F37"), atc(), iad));
			acCount = 1;
			return ok(tlv("77", cat(tlv("9F27", new byte[] { (byte) 0x80 }), tlv("9F36", atc()), tlv("9F26", arqc),
					tlv("9F10", iad))));
		} else if (acCount == 1) {
			Map<String, byte[]> issuer = fields(CDOL2, data);
			byte[] arpc = Arrays.copyOf(issuer.get("91"), 8);
			issuerAuthenticated = Arrays.equals(arpc, mac(key, cat(arqc, issuer.get("8A"))))
					&& Arrays.equals(issuer.get("8A"), "00".getBytes());
			byte cid = (byte) (issuerAuthenticated && (p1 & 0xC0) == 0x40 ? 0x40 : 0x00);
			acCount = 2;
			return ok(tlv("77", cat(tlv("9F27", new byte[] { cid }), tlv("9F36", atc()),
					tlv("9F26", mac(key, cat(arqc, new byte[] { cid }))))));
		}
		return sw("6985");
	}

	/** the issuer's script: new e-cash balance (6 bytes BCD) and a 4-byte MAC over header, ATC, ARQC and balance */
	private byte[] putData(String tag, byte[] data) {
		if (!tag.equals("9F79") || acCount != 2 || !issuerAuthenticated || data.length != 10) {
			return sw("6985");
		}
		byte[] value = Arrays.copyOf(data, 6);
		byte[] expected = mac(key, cat(hex("04DA9F790A"), atc(), arqc, value));
		if (!Arrays.equals(Arrays.copyOf(expected, 4), Arrays.copyOfRange(data, 6, 10))) {
			return sw("6988");
		}
		long newBalance = Long.parseLong(hexString(value));
		if (newBalance > limit) {
			return sw("6A80");
		}
		log.add(0, cat(terminal.get("9A"), terminal.get("9F21"), bcd(newBalance - balance), terminal.get("9C")));
		if (log.size() > LOG_SIZE) {
			log.remove(LOG_SIZE);
		}
		balance = newBalance;
		return sw("9000");
	}

	private byte[] atc() {
		return new byte[] { (byte) (atc >> 8), (byte) atc };
	}

	/** a data object list's values cut from data, by tag */
	private static Map<String, byte[]> fields(String dol, byte[] data) {
		Map<String, byte[]> map = new HashMap<String, byte[]>();
		byte[] d = hex(dol);
		int pos = 0;
		for (int i = 0; i < d.length;) {
			int start = i;
			if ((d[i++] & 0x1F) == 0x1F) {
				i++;
			}
			String tag = hexString(Arrays.copyOfRange(d, start, i));
			int len = d[i++] & 0xFF;
			map.put(tag, Arrays.copyOfRange(data, pos, pos + len));
			pos += len;
		}
		return map;
	}

	/** 3DES CBC-MAC (ISO 9797-1 padding method 2) with a double-length key */
	public static byte[] mac(byte[] key16, byte[] data) {
		try {
			byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
			padded[data.length] = (byte) 0x80;
			Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cat(key16, Arrays.copyOf(key16, 8)), "DESede"),
					new IvParameterSpec(new byte[8]));
			byte[] out = c.doFinal(padded);
			return Arrays.copyOfRange(out, out.length - 8, out.length);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] tlv(String tag, byte[] value) {
		return cat(hex(tag), value.length > 0x7F ? new byte[] { (byte) 0x81, (byte) value.length }
				: new byte[] { (byte) value.length }, value);
	}

	public static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}

	private static byte[] bcd(long value) {
		return hex(String.format("%012d", value));
	}

	private static String padF(String digits) {
		return digits.length() % 2 == 0 ? digits : digits + "F";
	}

	private static byte[] ok(byte[] data) {
		return cat(data, sw("9000"));
	}

	private static byte[] sw(String sw) {
		return hex(sw);
	}

	public static byte[] hex(String s) {
		byte[] b = new BigInteger("10" + s, 16).toByteArray();
		return Arrays.copyOfRange(b, 1, b.length);
	}

	public static String hexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x));
		}
		return sb.toString();
	}
}
