// Replacement server for tests and runs: the public bicycle paths of the region's "bike" server (BicycleUrls):
// stations by name (paged), nearby stations within a radius, one and many statuses, and favourites (list with
// their stations, create, delete). Stations and favourites start from stubs/data/bicycle.json (a station is
// [id, number, name, address, service time, phone, lat, lng, capacity, bikes]); every status read moves a
// station's bikes as riders take and return them, so bikes + free docks = capacity always.
package stubserver;

import com.baidu.mapapi.search.StubPoiData;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class BicycleRoutes {

	/** by station number */
	private final Map<String, JsonObject> stations = new LinkedHashMap<String, JsonObject>();
	/** by favourite id */
	private final Map<String, JsonObject> favorites = new LinkedHashMap<String, JsonObject>();
	private final Random random = new Random(7);
	private int favoriteSeq;

	static void register(RestServer s) {
		final BicycleRoutes b = new BicycleRoutes();
		JsonObject data = JsonParser.parseString(RestServer.readData("bicycle.json")).getAsJsonObject();
		for (JsonElement e : data.getAsJsonArray("stations")) {
			JsonArray a = e.getAsJsonArray();
			JsonObject st = new JsonObject();
			st.addProperty("id", a.get(0).getAsString());
			st.addProperty("area", data.get("area").getAsInt());
			st.addProperty("stationNumber", a.get(1).getAsString());
			st.addProperty("stationName", a.get(2).getAsString());
			st.addProperty("location", a.get(3).getAsString());
			st.addProperty("serviceTime", a.get(4).getAsString());
			st.addProperty("contact", a.get(5).getAsString());
			st.addProperty("lat", a.get(6).getAsDouble());
			st.addProperty("lng", a.get(7).getAsDouble());
			st.addProperty("capacity", a.get(8).getAsInt());
			b.setBikes(st, a.get(9).getAsInt());
			b.stations.put(a.get(1).getAsString(), st);
		}
		for (JsonElement e : data.getAsJsonArray("favorites")) {
			b.favorites.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
			b.favoriteSeq++;
		}
		String app = RestServer.APP;
		s.route("GET", app + "bikeStations/{area}/{name}/{offset}/{size}", r -> BusRoutes.page(b.byName(area(r), r.param("name")), r));
		s.route("GET", app + "bikeStations/location/{area}/{lng}/{lat}/{radius}", r -> b.nearby(area(r),
				number(r.param("lng")), number(r.param("lat")), number(r.param("radius"))));
		s.route("POST", app + "bikeStations/{area}", r -> b.statuses(area(r), r.json(String[].class)));
		s.route("GET", app + "bikeStations/{area}/{number}", r -> b.status(area(r), r.param("number")));
		s.route("GET", app + "bikeFavorites/{area}/{userId}", r -> b.favorites(area(r), r.param("userId")));
		s.route("POST", app + "bikeFavorites", r -> b.createFavorite(r.json(JsonObject.class)));
		s.route("DELETE", app + "bikeFavorites/{id}", r -> b.deleteFavorite(r.param("id")));
	}

	private static int area(RestServer.Request r) {
		return (int) number(r.param("area"));
	}

	private static double number(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			throw new RestServer.RestError(20100, "参数格式错误: " + s);
		}
	}

	private void setBikes(JsonObject st, int bikes) {
		st.addProperty("lastNumber", bikes);
		st.addProperty("freeNumber", st.get("capacity").getAsInt() - bikes);
	}

	/** one to two bikes taken or returned since the last look, within 0..capacity */
	private void ride(JsonObject st) {
		int bikes = st.get("lastNumber").getAsInt();
		int capacity = st.get("capacity").getAsInt();
		int step = (1 + random.nextInt(2)) * (random.nextBoolean() ? 1 : -1);
		if (bikes + step < 0 || bikes + step > capacity) {
			step = -step;
		}
		setBikes(st, Math.max(0, Math.min(capacity, bikes + step)));
	}

	private List<JsonObject> inArea(int area) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject st : stations.values()) {
			if (st.get("area").getAsInt() == area) {
				found.add(st);
			}
		}
		return found;
	}

	/** the stations whose name holds the text, for a PagedResponse */
	private synchronized List<JsonObject> byName(int area, String name) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject st : inArea(area)) {
			if (st.get("stationName").getAsString().contains(name)) {
				found.add(st.deepCopy());
			}
		}
		return found;
	}

	/** the stations within radius metres of the point, nearest first */
	private synchronized JsonArray nearby(int area, final double lng, final double lat, double radius) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject st : inArea(area)) {
			if (distance(lat, lng, st) <= radius) {
				found.add(st);
			}
		}
		found.sort(Comparator.comparingDouble(st -> distance(lat, lng, st)));
		JsonArray result = new JsonArray();
		for (JsonObject st : found) {
			result.add(st.deepCopy());
		}
		return result;
	}

	private static double distance(double lat, double lng, JsonObject st) {
		return StubPoiData.distance(lat, lng, st.get("lat").getAsDouble(), st.get("lng").getAsDouble());
	}

	/** the current state of the listed stations; unknown numbers are left out */
	private synchronized JsonArray statuses(int area, String[] numbers) {
		JsonArray result = new JsonArray();
		for (String number : numbers) {
			JsonObject st = stations.get(number);
			if (st != null && st.get("area").getAsInt() == area) {
				ride(st);
				result.add(st.deepCopy());
			}
		}
		return result;
	}

	private synchronized JsonObject status(int area, String number) {
		JsonObject st = stations.get(number);
		if (st == null || st.get("area").getAsInt() != area) {
			throw new RestServer.RestError(20115, "站点不存在: " + number);
		}
		ride(st);
		return st.deepCopy();
	}

	/** the user's favourites in the area, each with its station (bikeStation) */
	private synchronized JsonArray favorites(int area, String userId) {
		JsonArray result = new JsonArray();
		for (JsonObject f : favorites.values()) {
			if (f.get("area").getAsInt() == area && f.get("userId").getAsString().equals(userId)) {
				JsonObject item = f.deepCopy();
				item.add("bikeStation", stations.get(f.get("stationNumber").getAsString()).deepCopy());
				result.add(item);
			}
		}
		return result;
	}

	/** BicycleFavorite {userName, userId, stationId, stationNumber, area} -> the same with its new id */
	private synchronized JsonObject createFavorite(JsonObject request) {
		if (!request.has("userId") || !request.has("stationNumber") || !request.has("area")) {
			throw new RestServer.RestError(20117, "输入参数为空");
		}
		String number = request.get("stationNumber").getAsString();
		JsonObject st = stations.get(number);
		if (st == null || st.get("area").getAsInt() != request.get("area").getAsInt()) {
			throw new RestServer.RestError(20115, "站点不存在: " + number);
		}
		for (JsonObject f : favorites.values()) {
			if (f.get("userId").equals(request.get("userId")) && f.get("stationNumber").getAsString().equals(number)) {
				throw new RestServer.RestError(20116, "已收藏该站点");
			}
		}
		JsonObject favorite = request.deepCopy();
		favorite.addProperty("id", "f" + (++favoriteSeq));
		favorite.addProperty("stationId", st.get("id").getAsString());
		favorites.put(favorite.get("id").getAsString(), favorite);
		return favorite;
	}

	private synchronized JsonObject deleteFavorite(String id) {
		JsonObject favorite = favorites.remove(id);
		if (favorite == null) {
			throw new RestServer.RestError(20115, "收藏不存在");
		}
		return favorite;
	}
}
