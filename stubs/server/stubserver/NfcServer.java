// Replacement for the NFC recharge payment server (the app's ClientEngine base ".../hpaySft/", host from NFCConfig):
// form posts answered with Lua table text. Fields are DES-encrypted (ECB, PKCS5, upper-case hex) with the session key
// the app sends RSA-encrypted (PKCS#1) in header X-HPKeyExchange with this server's public key, a key pair made at
// start and handed to the app as setting waybook.nfc_public_key. HTTP/1.1 on a TLS socket (RestServer.tls()), one request per
// connection, since the app reads its X-HP* answer headers case-sensitively. Works on the small bank of /stubdata/nfc_bank.json:
// accounts (PIN, balance, the card's key), card BINs and the inter-bank transfer fee. Card cryptograms: see BusCard.
package stubserver;

import static stubdevice.BusCard.cat;
import static stubdevice.BusCard.hex;
import static stubdevice.BusCard.hexString;
import static stubdevice.BusCard.mac;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class NfcServer {

	public static final String BASE = "/hpaySft/";
	private static final byte[] APPROVED = "00".getBytes(StandardCharsets.US_ASCII);

	static class Account {
		String pan, pin, name;
		long balance;
		byte[] key;
	}

	static class Order {
		Account account;
		long amount;
		String status = "pending";
	}

	/** a refusal, answered as {responseCode="code",errMessage="text[code]"} */
	static class Refused extends RuntimeException {
		final String code;

		Refused(String code, String text) {
			super(text + "[" + code + "]");
			this.code = code;
		}
	}

	private final ServerSocket socket;
	private final KeyPair keys;
	private final Map<String, byte[]> sessions = new HashMap<String, byte[]>();
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Order> orders = new HashMap<String, Order>();
	private final JsonObject bank;
	private int serial;

	/** Starts the server on 127.0.0.1:port (0 = a free port). */
	public NfcServer(int port) throws IOException {
		bank = JsonParser.parseString(RestServer.readData("nfc_bank.json")).getAsJsonObject();
		for (JsonElement e : bank.getAsJsonArray("accounts")) {
			JsonObject o = e.getAsJsonObject();
			Account a = new Account();
			a.pan = o.get("pan").getAsString();
			a.pin = o.get("pin").getAsString();
			a.name = o.get("name").getAsString();
			a.balance = o.get("balance").getAsLong();
			a.key = hex(o.get("key").getAsString());
			accounts.put(a.pan, a);
		}
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			keys = generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		socket = RestServer.tls().getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread("stub-nfc") {
			@Override
			public void run() {
				while (true) {
					try (Socket s = socket.accept()) {
						serve(s.getInputStream(), s.getOutputStream());
					} catch (Exception e) {
					}
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	/** the system properties that point the app's NFCConfig at this server */
	public Map<String, String> settings() {
		Map<String, String> settings = new LinkedHashMap<String, String>();
		settings.put("waybook.nfc_server", "127.0.0.1");
		settings.put("waybook.nfc_port", String.valueOf(getPort()));
		settings.put("waybook.nfc_public_key", ((RSAPublicKey) keys.getPublic()).getModulus().toString(16));
		return settings;
	}

	private static String line(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}

	private void serve(InputStream in, OutputStream out) throws IOException {
		String path = line(in).split(" ")[1];
		Map<String, String> headers = new HashMap<String, String>();
		for (String h = line(in); h.length() > 0; h = line(in)) {
			headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
		}
		String length = headers.get("content-length");
		byte[] request = in.readNBytes(length == null ? 0 : Integer.parseInt(length));
		Map<String, String> answerHeaders = new LinkedHashMap<String, String>();
		Map<String, String> answer;
		try {
			Map<String, String> form = RestServer.parseQuery(new String(request, StandardCharsets.UTF_8));
			String session = headers.get("x-hpsessionid");
			String exchange = headers.get("x-hpkeyexchange");
			if (exchange != null) {
				Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
				String seed = new String(rsa.doFinal(hex(exchange.substring(exchange.indexOf('|') + 1))), "UTF-8");
				session = session != null ? session : UUID.randomUUID().toString();
				sessions.put(session, hex(seed));
				answerHeaders.put("X-HPSessionID", session);
				answerHeaders.put("X-HPKeyExchange", "OK");
			}
			byte[] key = session == null ? null : sessions.get(session);
			if (key == null) {
				throw new Refused("X1", "会话无效");
			}
			String action = path.startsWith(BASE) ? path.substring(BASE.length()) : path;
			if (action.equals("nfcPayment.do")) {
				answer = payment(new Fields(form, key));
			} else if (action.equals("nfcLoadResult.do")) {
				answer = loadResult(form, new Fields(form, key).get("orderID"));
			} else if (action.equals("getBINInfo20.do")) {
				JsonObject bin = bin(new Fields(form, key).get("cardNo"));
				answer = new LinkedHashMap<String, String>();
				answer.put("list", bin == null ? "{}" : "{{CARD_TYPE=" + lua(bin.get("cardType").getAsString())
						+ ",NAME_CN=" + lua(bin.get("name").getAsString()) + "}}");
			} else if (action.equals("subatmQueryFee20.do")) {
				Fields f = new Fields(form, key);
				answer = new LinkedHashMap<String, String>();
				answer.put("fee", String.valueOf(fee(f.get("outCardNo"), f.get("inCardNo"), Long.parseLong(f.get("amount")))));
			} else {
				throw new Refused("X4", "暂不支持本交易");
			}
		} catch (Refused r) {
			answer = failure(r.code, r.getMessage());
		} catch (Exception e) {
			answer = failure("X1", "系统异常[X1]");
		}
		StringBuilder lua = new StringBuilder("{");
		for (Map.Entry<String, String> e : answer.entrySet()) {
			lua.append(lua.length() > 1 ? "," : "").append(e.getKey()).append('=').append(e.getValue());
		}
		byte[] body = lua.append('}').toString().getBytes(StandardCharsets.UTF_8);
		if (path.endsWith("getBINInfo20.do")) { // BIN lists come deflated, marked X-HPCompressed
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
				z.write(body);
			}
			body = zipped.toByteArray();
			answerHeaders.put("X-HPCompressed", "true");
		}
		StringBuilder head = new StringBuilder("HTTP/1.1 200 OK\r\nContent-Type: text/plain;charset=utf-8\r\n");
		for (Map.Entry<String, String> h : answerHeaders.entrySet()) {
			head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
		}
		head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}

	/** nfcPayment.do: checks card, cryptogram and PIN, then enquires, loads (debit and issuer script) or transfers */
	private Map<String, String> payment(Fields f) throws IOException {
		String type = f.form.get("transactionType");
		Account account = accounts.get(f.get("accountNumber1"));
		if (account == null) {
			throw new Refused("14", "无效卡号");
		}
		Map<String, byte[]> ic = tlvs(hex(f.get("DCData")));
		byte[] arqc = ic.get("9F26"), atc = ic.get("9F36"), iad = ic.get("9F10");
		if (!f.get("track2Data").startsWith(account.pan + "D" + f.get("expireDate"))
				|| !Arrays.equals(arqc, mac(account.key, cat(ic.get("9F02"), ic.get("9F37"), atc, iad)))) {
			throw new Refused("14", "银行卡信息校验失败");
		}
		if (!account.pin.equals(f.get("pin"))) {
			throw new Refused("55", "密码错误，请重新输入");
		}
		long amount = f.has("orderAmount") ? Long.parseLong(f.get("orderAmount")) : 0;
		Map<String, String> answer = new LinkedHashMap<String, String>();
		String dcData = tlv("91", cat(mac(account.key, cat(arqc, APPROVED)), APPROVED)) + tlv("8A", APPROVED);
		if (type.equals("Load.APReq")) {
			long ecash = Long.parseLong(hexString(Arrays.copyOf(iad, 6)));
			if (ecash + amount > Long.parseLong(hexString(Arrays.copyOfRange(iad, 6, 12)))) {
				throw new Refused("61", "超出电子现金余额上限");
			}
			if (account.balance < amount) {
				throw new Refused("51", "账户余额不足");
			}
			account.balance -= amount;
			Order order = new Order();
			order.account = account;
			order.amount = amount;
			String orderId = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%06d", serial + 1);
			orders.put(orderId, order);
			answer.put("orderID", lua(f.enc(orderId)));
			byte[] balance = hex(String.format("%012d", ecash + amount));
			byte[] header = hex("04DA9F790A");
			byte[] script = cat(header, balance, Arrays.copyOf(mac(account.key, cat(header, atc, arqc, balance)), 4));
			dcData += tlv("72", cat(hex(tlv("9F18", hex("00000001"))), hex(tlv("86", script))));
		} else if (type.equals("Purchase")) {
			Account payee = accounts.get(f.get("accountNumber2"));
			if (payee == null || payee == account || (f.has("accountName") && !payee.name.equals(f.get("accountName")))) {
				throw new Refused("M1", "转入账号或姓名有误");
			}
			long fee = f.has("fee") ? Long.parseLong(f.get("fee")) : 0;
			if (fee != fee(account.pan, payee.pan, amount)) {
				throw new Refused("M7", "手续费计算错误");
			}
			if (account.balance < amount + fee) {
				throw new Refused("51", "账户余额不足");
			}
			account.balance -= amount + fee;
			payee.balance += amount;
			answer.put("fee", lua(f.enc(String.valueOf(fee))));
		} else if (!type.equals("BalanceEnquiry.APReq")) {
			throw new Refused("X4", "暂不支持本交易");
		}
		serial++;
		answer.put("responseCode", lua("0"));
		answer.put("transactionType", lua(type));
		answer.put("orderTime", lua(f.form.get("orderTime")));
		if (f.has("orderAmount")) {
			answer.put("orderAmount", lua(f.enc(String.valueOf(amount))));
		}
		answer.put("accountNumber1", lua(f.enc(account.pan)));
		answer.put("accountBalance", lua(f.enc(String.valueOf(account.balance))));
		answer.put("settleDate", lua(new SimpleDateFormat("MMdd").format(new Date())));
		answer.put("transSerialNumber", lua(String.format("%06d", serial)));
		answer.put("DCData", lua(dcData));
		return answer;
	}

	/** nfcLoadResult.do: 0 = the card took the load; otherwise the card was not written and the debit is reversed */
	private Map<String, String> loadResult(Map<String, String> form, String orderId) {
		Order order = orders.get(orderId);
		if (order == null) {
			throw new Refused("XH", "未能找到原交易或授权信息");
		}
		if (!order.status.equals("pending")) {
			throw new Refused("12", "交易信息已处理，请不要重复提交");
		}
		if ("0".equals(form.get("responseCode"))) {
			order.status = "written";
		} else {
			order.account.balance += order.amount;
			order.status = "reversed";
		}
		return new LinkedHashMap<String, String>();
	}

	/** the card BIN entry with the longest prefix of the card number, or null */
	private JsonObject bin(String cardNo) {
		JsonObject found = null;
		for (JsonElement e : bank.getAsJsonArray("bins")) {
			String bin = e.getAsJsonObject().get("bin").getAsString();
			if (cardNo != null && cardNo.startsWith(bin)
					&& (found == null || bin.length() > found.get("bin").getAsString().length())) {
				found = e.getAsJsonObject();
			}
		}
		return found;
	}

	/** transfer fee (fen): none within one bank, else a per mille rate between a minimum and a maximum */
	private long fee(String from, String to, long amount) {
		JsonObject a = bin(from), b = bin(to);
		if (a != null && b != null && a.get("name").equals(b.get("name"))) {
			return 0;
		}
		JsonObject rule = bank.getAsJsonObject("fee");
		long fee = amount * rule.get("permille").getAsLong() / 1000;
		return Math.min(Math.max(fee, rule.get("min").getAsLong()), rule.get("max").getAsLong());
	}

	private static Map<String, String> failure(String code, String message) {
		Map<String, String> answer = new LinkedHashMap<String, String>();
		answer.put("responseCode", lua(code));
		answer.put("errMessage", lua(message));
		return answer;
	}

	/** a request's form fields, decrypted with the session key */
	private static class Fields {
		final Map<String, String> form;
		final SecretKeySpec key;

		Fields(Map<String, String> form, byte[] key) {
			this.form = form;
			this.key = new SecretKeySpec(key, "DES");
		}

		boolean has(String name) {
			return form.containsKey(name);
		}

		String get(String name) {
			return has(name) ? new String(des(Cipher.DECRYPT_MODE, hex(form.get(name))), StandardCharsets.UTF_8) : null;
		}

		String enc(String text) {
			return hexString(des(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
		}

		private byte[] des(int mode, byte[] data) {
			try {
				Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
				c.init(mode, key);
				return c.doFinal(data);
			} catch (Exception e) {
				throw new Refused("X1", "报文解密失败");
			}
		}
	}

	/** the TLVs of IC data, by tag (one-byte lengths) */
	private static Map<String, byte[]> tlvs(byte[] data) {
		Map<String, byte[]> map = new HashMap<String, byte[]>();
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		while (in.available() > 0) {
			int first = in.read();
			String tag = String.format("%02X", first);
			if ((first & 0x1F) == 0x1F) {
				tag += String.format("%02X", in.read());
			}
			byte[] value = new byte[in.read()];
			in.read(value, 0, value.length);
			map.put(tag, value);
		}
		return map;
	}

	private static String tlv(String tag, byte[] value) {
		return tag + String.format("%02X", value.length) + hexString(value);
	}

	private static String lua(String s) {
		return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
	}
}
