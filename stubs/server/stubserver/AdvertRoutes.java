// Replacement server routes for the advert server (under RestServer.ADVERT): the adverts of an area from the
// small data set stubs/data/adverts.json (with their images, served from stubs/data), the device register
// (device/add) and the browse and click statistics (stat/views, stat/clicks), all kept in memory.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdvertRoutes {

	private final JsonArray adverts = JsonParser.parseString(RestServer.readData("adverts.json")).getAsJsonArray();
	/** udid -> the device's last DeviceInfo */
	private final Map<String, JsonObject> devices = new LinkedHashMap<String, JsonObject>();
	/** one {udid, ad, statTime, duration} per browse record */
	private final List<JsonObject> views = new ArrayList<JsonObject>();
	/** one {udid, ad, statTime, num} per click record */
	private final List<JsonObject> clicks = new ArrayList<JsonObject>();

	static AdvertRoutes register(final RestServer s) {
		final AdvertRoutes a = new AdvertRoutes();
		String base = RestServer.ADVERT;
		s.route("GET", base + "ads/{area}/{os}/all/all", r -> a.adverts(s, r.param("area"), r.param("os")));
		s.openRoute("GET", base + "images/{name}", r -> a.image(r.param("name")));
		s.route("POST", base + "device/add", r -> a.addDevice(r.json(JsonObject.class)));
		s.route("POST", base + "stat/views", r -> a.stat(a.views, r.json(JsonObject.class), "durations"));
		s.route("POST", base + "stat/clicks", r -> a.stat(a.clicks, r.json(JsonObject.class), "nums"));
		return a;
	}

	public synchronized Map<String, JsonObject> devices() {
		return new LinkedHashMap<String, JsonObject>(devices);
	}

	public synchronized List<JsonObject> views() {
		return new ArrayList<JsonObject>(views);
	}

	public synchronized List<JsonObject> clicks() {
		return new ArrayList<JsonObject>(clicks);
	}

	/** the adverts of an area for an OS (2 = Android), each with its image's address on this server */
	private JsonArray adverts(RestServer s, String area, String os) {
		JsonArray result = new JsonArray();
		for (JsonElement e : adverts) {
			JsonObject advert = e.getAsJsonObject();
			if (advert.get("area").getAsString().equals(area) && advert.get("os").getAsString().equals(os)) {
				JsonObject info = new JsonObject();
				info.add("id", advert.get("id"));
				info.add("position", advert.get("position"));
				info.addProperty("imageUrl", "https://" + s.getAddress() + RestServer.ADVERT + "images/" + advert.get("image").getAsString());
				info.add("linkUrl", advert.get("link"));
				result.add(info);
			}
		}
		return result;
	}

	private byte[] image(String name) {
		for (JsonElement e : adverts) {
			if (e.getAsJsonObject().get("image").getAsString().equals(name)) {
				return RestServer.readBytes(name);
			}
		}
		throw new RestServer.RestError(404, "图片不存在");
	}

	private synchronized String addDevice(JsonObject device) {
		if (!device.has("udid") || device.get("udid").isJsonNull()) {
			throw new RestServer.RestError(20117, "输入参数为空");
		}
		devices.put(device.get("udid").getAsString(), device);
		return null;
	}

	/** {udid, ads[], statTimes[], durations[]|nums[]}: the three lists run side by side, one record per index */
	private synchronized String stat(List<JsonObject> records, JsonObject stat, String valueField) {
		JsonArray ads = stat.getAsJsonArray("ads");
		JsonArray times = stat.getAsJsonArray("statTimes");
		JsonArray values = stat.getAsJsonArray(valueField);
		if (ads == null || times == null || values == null || ads.size() != times.size() || ads.size() != values.size()) {
			throw new RestServer.RestError(20117, "统计数据不完整");
		}
		String value = valueField.equals("nums") ? "num" : "duration";
		for (int i = 0; i < ads.size(); i++) {
			JsonObject record = new JsonObject();
			record.add("udid", stat.get("udid"));
			record.add("ad", ads.get(i));
			record.add("statTime", times.get(i));
			record.add(value, values.get(i));
			records.add(record);
		}
		return null;
	}
}
