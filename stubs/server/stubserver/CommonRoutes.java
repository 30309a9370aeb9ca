// Replacement server for tests and runs: the city lookup (servers-v2/{areaCode}, answered from
// stubs/data/regions.json with this server's own 127.0.0.1 address) and the token pair (timestamp, token)
// on both the app base and the advert base.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvezo.auth.AuthUtil;

import java.util.Map;

final class CommonRoutes {

	/** a token request's timestamp may differ from the server's clock by this much */
	static final long TIMESTAMP_WINDOW = 5 * 60 * 1000L;

	/** this server's clock: the machine's, moved by the system property stubserver.clock_offset (ms) where set */
	private static long now() {
		return System.currentTimeMillis() + Long.getLong("stubserver.clock_offset", 0L);
	}

	static void register(final RestServer s) {
		final JsonObject regions = new JsonObject();
		for (JsonElement region : JsonParser.parseString(RestServer.readData("regions.json")).getAsJsonArray()) {
			regions.add(region.getAsJsonObject().get("areaCode").getAsString(), region);
		}
		s.openRoute("GET", RestServer.APP + "servers-v2/{areaCode}", r -> localServer(s, regions, r.param("areaCode")));
		for (String base : new String[] { RestServer.APP, RestServer.ADVERT }) {
			s.openRoute("GET", base + "timestamp", r -> {
				JsonObject result = new JsonObject();
				result.addProperty("timestamp", now());
				return result;
			});
			s.openRoute("POST", base + "token", r -> token(s, r.json(JsonObject.class)));
		}
	}

	/** {httpAddr, functions (a JSON string: module -> {httpAddr, udpAddr, ...}), useToken} */
	private static JsonObject localServer(RestServer s, JsonObject regions, String areaCode) {
		JsonElement found = regions.get(areaCode);
		if (found == null) {
			throw new RestServer.RestError(20104, "该地区未开通服务: " + areaCode);
		}
		JsonObject region = found.getAsJsonObject();
		JsonObject functions = new JsonObject();
		for (Map.Entry<String, JsonElement> module : region.getAsJsonObject("functions").entrySet()) {
			JsonObject function = module.getValue().getAsJsonObject().deepCopy();
			function.addProperty("httpAddr", s.getAddress());
			function.addProperty("udpAddr", s.getAddress());
			functions.add(module.getKey(), function);
		}
		JsonObject result = new JsonObject();
		result.addProperty("httpAddr", s.getAddress());
		result.addProperty("functions", functions.toString());
		result.addProperty("useToken", region.get("useToken").getAsBoolean());
		return result;
	}

	/** TokenRequest {appid, timestamp, sign} -> {token, expires} */
	private static JsonObject token(RestServer s, JsonObject request) {
		if (!request.has("appid") || !request.has("timestamp") || !request.has("sign")) {
			throw new RestServer.RestError(20117, "输入参数为空");
		}
		long timestamp = request.get("timestamp").getAsLong();
		if (!AuthUtil.getAuthSign(timestamp, request.get("appid").getAsString()).equals(request.get("sign").getAsString())) {
			throw new RestServer.RestError(401, "签名错误");
		}
		if (Math.abs(now() - timestamp) > TIMESTAMP_WINDOW) {
			throw new RestServer.RestError(401, "时间戳已过期");
		}
		JsonObject result = new JsonObject();
		result.addProperty("token", s.issueToken());
		result.addProperty("expires", RestServer.TOKEN_EXPIRES);
		return result;
	}
}
