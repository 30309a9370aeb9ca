// Replacement server routes for the user account: login, register (POST users), partial update (PUT users),
// password recovery by phone or e-mail, phone verification codes, portraits (multipart upload, image download)
// and the taxi module's passenger authorisation (users/authPassenger), on a small user store loaded from
// stubs/data/users.json. The SMS carrying a verification code is the phone network's part: lastCode(phone)
// hands the code this server made to whoever plays that part.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class UserRoutes {

	/** id -> user, with its password */
	private final Map<String, JsonObject> users = new HashMap<String, JsonObject>();
	private final Map<String, byte[]> portraits = new HashMap<String, byte[]>();
	/** phone -> the verification code last made for it */
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Random random = new Random();
	private int nextId = 1;
	private volatile Set<String> lastUpdateFields;

	static UserRoutes register(RestServer s) {
		final UserRoutes u = new UserRoutes();
		JsonObject data = JsonParser.parseString(RestServer.readData("users.json")).getAsJsonObject();
		for (JsonElement user : data.getAsJsonArray("users")) {
			u.users.put(user.getAsJsonObject().get("id").getAsString(), user.getAsJsonObject());
			u.nextId++;
		}
		for (Map.Entry<String, JsonElement> portrait : data.getAsJsonObject("portraits").entrySet()) {
			u.portraits.put(portrait.getKey(), RestServer.readBytes(portrait.getValue().getAsString()));
		}
		String app = RestServer.APP;
		s.route("POST", app + "login", r -> u.login(r.json(JsonObject.class)));
		s.route("POST", app + "users", r -> u.regist(r.json(JsonObject.class)));
		s.route("PUT", app + "users", r -> u.update(r.json(JsonObject.class)));
		s.route("GET", app + "passwords/retrieveByEnterPhoneNo/{phone}", r -> u.retrieve("cellphone", r.param("phone"), "该手机号未注册"));
		s.route("GET", app + "passwords/retrieveByEnterEmail/{email}", r -> u.retrieve("email", r.param("email"), "该邮箱未注册"));
		s.route("POST", app + "portraits/{userId}", r -> u.uploadPortrait(r.param("userId"), r));
		s.route("GET", app + "portraits/{id}", r -> u.portrait(r.param("id")));
		s.route("POST", app + "registercode/generate", r -> u.generateCode(r.json(JsonObject.class)));
		s.route("POST", app + "registercode/validate", r -> u.validateCode(r.json(JsonObject.class)));
		s.route("POST", app + "users/authPassenger", r -> u.authPassenger(r.json(JsonObject.class)));
		return u;
	}

	/** the verification code last made for the phone (what its SMS carries), or null */
	public synchronized String lastCode(String phone) {
		return codes.get(phone);
	}

	/** a user as the store holds it (password included), or null */
	public synchronized JsonObject user(String userName) {
		JsonObject user = byField("userName", userName);
		return user == null ? null : user.deepCopy();
	}

	/** the field names of the last PUT users body */
	public Set<String> lastUpdateFields() {
		return lastUpdateFields;
	}

	/** LoginRequest {username, password, userType} -> {user, accessKey} */
	private synchronized JsonObject login(JsonObject request) {
		JsonObject user = byField("userName", string(request, "username"));
		if (user == null || !user.get("password").getAsString().equals(string(request, "password"))) {
			throw new RestServer.RestError(20201, "用户名或密码错误");
		}
		JsonObject result = new JsonObject();
		result.add("user", view(user));
		result.addProperty("accessKey", UUID.randomUUID().toString());
		return result;
	}

	/** RegistRequest {username, password, userType, cellphone?} -> the new user with its accessKey */
	private synchronized JsonObject regist(JsonObject request) {
		String name = string(request, "username");
		String password = string(request, "password");
		if (name == null || password == null) {
			throw new RestServer.RestError(20117, "输入参数为空");
		}
		if (byField("userName", name) != null) {
			throw new RestServer.RestError(20202, "用户名已存在");
		}
		String phone = string(request, "cellphone");
		if (phone != null && byField("cellphone", phone) != null) {
			throw new RestServer.RestError(20203, "该手机号已注册");
		}
		JsonObject user = new JsonObject();
		user.addProperty("id", "u" + nextId++);
		user.addProperty("userName", name);
		user.addProperty("password", password);
		user.addProperty("cellphone", phone);
		user.addProperty("isMale", true);
		user.addProperty("auth", 1);
		users.put(user.get("id").getAsString(), user);
		JsonObject result = view(user);
		result.addProperty("accessKey", UUID.randomUUID().toString());
		return result;
	}

	/** a partial UserInfo (id + the fields to change, or ChangePasswdRequest {id, password}) -> the user */
	private synchronized JsonObject update(JsonObject request) {
		JsonObject user = byId(string(request, "id"));
		lastUpdateFields = request.keySet();
		for (String field : new String[] { "email", "cellphone", "nickname", "name", "isMale", "city", "password" }) {
			if (request.has(field)) {
				user.add(field, request.get(field));
			}
		}
		return view(user);
	}

	/** the message that the password was sent to the user's phone or mailbox */
	private synchronized String retrieve(String field, String value, String unknown) {
		JsonObject user = byField(field, value);
		if (user == null) {
			throw new RestServer.RestError(20204, unknown);
		}
		return "密码已发送至" + value;
	}

	/** multipart part "file" -> PortraitInfo {id}; the image becomes the user's portrait */
	private synchronized JsonObject uploadPortrait(String userId, RestServer.Request request) {
		JsonObject user = byId(userId);
		byte[] image = filePart(request);
		String id = "p" + (portraits.size() + 1);
		portraits.put(id, image);
		user.addProperty("portrait", id);
		JsonObject result = new JsonObject();
		result.addProperty("id", id);
		return result;
	}

	private synchronized byte[] portrait(String id) {
		byte[] image = portraits.get(id);
		if (image == null) {
			throw new RestServer.RestError(404, "头像不存在");
		}
		return image;
	}

	/** VerifyInfo {cellphone} -> a new 6-digit code kept for that phone */
	private synchronized JsonObject generateCode(JsonObject request) {
		String phone = string(request, "cellphone");
		if (phone == null || !phone.matches("1\\d{10}")) {
			throw new RestServer.RestError(20117, "手机号码无效");
		}
		codes.put(phone, String.format("%06d", random.nextInt(1000000)));
		// the SMS itself is the phone network's: a run shows the code, to send it to the device (emulator console: sms send)
		System.out.println("SMS to " + phone + ": waybook 验证码 " + codes.get(phone));
		JsonObject result = new JsonObject();
		result.addProperty("cellphone", phone);
		return result;
	}

	/** VerifyInfo {cellphone, registerCode}: accepted once when it is the code made for that phone */
	private synchronized JsonObject validateCode(JsonObject request) {
		String phone = string(request, "cellphone");
		String code = string(request, "registerCode");
		if (code == null || !code.equals(codes.get(phone))) {
			throw new RestServer.RestError(20205, "验证码错误");
		}
		codes.remove(phone);
		request.remove("registerCode");
		return request;
	}

	/** UserInfo {id, cellphone} -> the user, now a taxi passenger (auth 2) with that phone */
	private synchronized JsonObject authPassenger(JsonObject request) {
		JsonObject user = byId(string(request, "id"));
		String phone = string(request, "cellphone");
		if (phone == null) {
			throw new RestServer.RestError(20117, "输入参数为空");
		}
		user.addProperty("cellphone", phone);
		user.addProperty("auth", 2);
		return view(user);
	}

	private JsonObject byId(String id) {
		JsonObject user = id == null ? null : users.get(id);
		if (user == null) {
			throw new RestServer.RestError(20206, "用户不存在");
		}
		return user;
	}

	private JsonObject byField(String field, String value) {
		for (JsonObject user : users.values()) {
			if (value != null && user.has(field) && !user.get(field).isJsonNull()
					&& value.equals(user.get(field).getAsString())) {
				return user;
			}
		}
		return null;
	}

	/** the user as answered: without the password */
	private static JsonObject view(JsonObject user) {
		JsonObject view = user.deepCopy();
		view.remove("password");
		return view;
	}

	private static String string(JsonObject o, String field) {
		return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : null;
	}

	/** the bytes of the multipart/form-data part named "file" */
	static byte[] filePart(RestServer.Request request) {
		String type = request.header("Content-Type");
		int at = type == null ? -1 : type.indexOf("boundary=");
		if (at < 0) {
			throw new RestServer.RestError(20117, "缺少上传文件");
		}
		byte[] body = request.bytes;
		byte[] boundary = ("--" + type.substring(at + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
		List<Integer> marks = new ArrayList<Integer>();
		for (int i = indexOf(body, boundary, 0); i >= 0; i = indexOf(body, boundary, i + boundary.length)) {
			marks.add(i);
		}
		for (int m = 0; m + 1 < marks.size(); m++) {
			int start = marks.get(m) + boundary.length + 2;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
			if (headers.contains("name=\"file\"")) {
				int end = marks.get(m + 1) - 2;
				byte[] data = new byte[end - headerEnd - 4];
				System.arraycopy(body, headerEnd + 4, data, 0, data.length);
				return data;
			}
		}
		throw new RestServer.RestError(20117, "缺少上传文件");
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
