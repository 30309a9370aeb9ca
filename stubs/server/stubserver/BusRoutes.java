// Replacement server for tests and runs: the bus paths under /server-ue2/rest/ (BusUrls), answered from the
// small Xiangtan data set in stubs/data/bus.json. Each listed line is served in both directions (the other
// direction runs the stations backwards under the line's reverseId); buses move along their line with the
// clock; favourites, proposals and complaints are kept in memory while the server runs.
package stubserver;

import com.baidu.mapapi.search.StubPoiData;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BusRoutes {

	/** the app's date format (JsonUtil) */
	static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/** how far one walks to a station at either end of a transfer plan, and between the two lines of a change */
	static final double WALK = 800, CHANGE_WALK = 400;
	/** a bus this close to a station has arrived there */
	static final double AT_STATION = 30;

	static final class Station {
		String id, name;
		double lat, lng;
		Line line;
	}

	static final class Line {
		String id, reverseId, name, operationTime, ticketPrice, updateTime;
		double speed;
		List<Station> stations = new ArrayList<Station>();
		List<String> buses = new ArrayList<String>();
		/** along-route metres from the first station */
		double[] along;
	}

	private final int area;
	private final Map<String, Line> lines = new LinkedHashMap<String, Line>();
	private final JsonArray announcements;
	private final List<JsonObject> proposals = new ArrayList<JsonObject>();
	private final Map<String, JsonObject> favorites = new LinkedHashMap<String, JsonObject>();
	private final List<JsonObject> complaints = new ArrayList<JsonObject>();
	private int nextId = 1;

	private BusRoutes(JsonObject data) {
		area = data.get("area").getAsInt();
		for (JsonElement e : data.getAsJsonArray("lines")) {
			JsonObject o = e.getAsJsonObject();
			Line up = line(o, o.get("id").getAsString(), o.get("reverseId").getAsString(), o.getAsJsonArray("upBuses"));
			Line down = line(o, up.reverseId, up.id, o.getAsJsonArray("downBuses"));
			for (JsonElement s : o.getAsJsonArray("stations")) {
				JsonArray a = s.getAsJsonArray();
				up.stations.add(station(up, a.get(0).getAsString(), a));
				down.stations.add(0, station(down, a.get(0).getAsString() + "r", a));
			}
			for (Line l : new Line[] { up, down }) {
				l.along = new double[l.stations.size()];
				for (int i = 1; i < l.stations.size(); i++) {
					l.along[i] = l.along[i - 1] + distance(l.stations.get(i - 1), l.stations.get(i));
				}
				lines.put(l.id, l);
			}
		}
		announcements = data.getAsJsonArray("announcements");
		for (JsonElement e : data.getAsJsonArray("proposals")) {
			proposals.add(e.getAsJsonObject());
		}
	}

	private static Line line(JsonObject o, String id, String reverseId, JsonArray buses) {
		Line l = new Line();
		l.id = id;
		l.reverseId = reverseId;
		l.name = o.get("lineName").getAsString();
		l.operationTime = o.get("operationTime").getAsString();
		l.ticketPrice = o.get("ticketPrice").getAsString();
		l.updateTime = o.get("updateTime").getAsString();
		l.speed = o.get("speed").getAsDouble();
		for (JsonElement b : buses) {
			l.buses.add(b.getAsString());
		}
		return l;
	}

	private static Station station(Line line, String id, JsonArray a) {
		Station s = new Station();
		s.id = id;
		s.name = a.get(1).getAsString();
		s.lat = a.get(2).getAsDouble();
		s.lng = a.get(3).getAsDouble();
		s.line = line;
		return s;
	}

	static void register(RestServer s) {
		final BusRoutes b = new BusRoutes(JsonParser.parseString(RestServer.readData("bus.json")).getAsJsonObject());
		final String app = RestServer.APP;
		s.route("GET", app + "buslines/simple/{city}/{name}/{offset}/{size}", r -> b.searchLines(r));
		s.route("GET", app + "busStations/simple/{city}/{name}/{offset}/{size}", r -> b.searchStations(r));
		s.route("GET", app + "busStations/nearby/{city}/{lng}/{lat}/{distance}", r -> b.nearbyStations(r));
		s.route("GET", app + "bustransfer/{city}/{sLng}/{sLat}/{eLng}/{eLat}/p", r -> b.transfer(r));
		s.route("GET", app + "buslines/{city}/{id}", r -> b.full(b.line(r, r.param("id"))));
		s.route("GET", app + "buslines/{city}/{name}/{on}/{off}", r -> b.lineFromTransfer(r));
		s.route("GET", app + "buslines/theOtherDirection/{city}/{id}", r -> b.full(b.line(r, b.line(r, r.param("id")).reverseId)));
		s.route("POST", app + "buslines/syncMultiple/{city}", r -> b.sync(r));
		s.route("GET", app + "buses/busline/{city}/{lineId}", r -> b.buses(b.line(r, r.param("lineId"))));
		s.route("GET", app + "buses/{city}/{busId}", r -> b.bus(r));
		s.route("GET", app + "busFavorites/{city}/{userId}", r -> b.favorites(r));
		s.route("POST", app + "busFavorites/", r -> b.createFavorite(r));
		s.route("DELETE", app + "busFavorites/{id}", r -> b.deleteFavorite(r.param("id")));
		s.route("POST", app + "busFavorites/deleteMultiple", r -> b.deleteFavorites(r));
		s.route("GET", app + "busAnnouncements/{city}/{type}/{offset}/{size}", r -> b.announcements(r));
		s.route("GET", app + "busProposals/{city}/{userId}", r -> b.proposals(r));
		s.route("POST", app + "busProposals", r -> b.createProposal(r));
		s.route("GET", app + "busProposalReplies/{id}", r -> b.replies(r.param("id")));
		s.route("POST", app + "busComplaints", r -> b.createComplaint(r));
	}

	// ---- lines and stations

	private void checkCity(RestServer.Request r) {
		if (!String.valueOf(area).equals(r.param("city"))) {
			throw new RestServer.RestError(20104, "该地区未开通公交服务");
		}
	}

	private Line line(RestServer.Request r, String id) {
		checkCity(r);
		Line l = lines.get(id);
		if (l == null) {
			throw new RestServer.RestError(20301, "线路不存在: " + id);
		}
		return l;
	}

	private JsonObject simple(Line l) {
		JsonObject o = new JsonObject();
		o.addProperty("id", l.id);
		o.addProperty("area", area);
		o.addProperty("lineName", l.name);
		o.addProperty("startStationName", l.stations.get(0).name);
		o.addProperty("endStationName", l.stations.get(l.stations.size() - 1).name);
		return o;
	}

	private JsonObject full(Line l) {
		JsonObject o = simple(l);
		StringBuilder points = new StringBuilder();
		JsonArray stations = new JsonArray();
		for (Station s : l.stations) {
			points.append(points.length() > 0 ? "," : "").append(s.lng).append('_').append(s.lat);
			JsonObject st = new JsonObject();
			st.addProperty("id", s.id);
			st.addProperty("stationName", s.name);
			st.addProperty("lat", s.lat);
			st.addProperty("lng", s.lng);
			st.addProperty("area", area);
			stations.add(st);
		}
		o.addProperty("linePoints", points.toString());
		o.addProperty("operationTime", l.operationTime);
		o.addProperty("ticketPrice", l.ticketPrice);
		o.addProperty("isComplete", true);
		o.addProperty("updateTime", l.updateTime);
		o.add("stations", stations);
		return o;
	}

	/** a station with the line that serves it */
	private JsonObject station(Station s) {
		JsonObject o = new JsonObject();
		o.addProperty("id", s.id);
		o.addProperty("stationName", s.name);
		o.addProperty("lat", s.lat);
		o.addProperty("lng", s.lng);
		o.addProperty("area", area);
		JsonArray served = new JsonArray();
		served.add(simple(s.line));
		o.add("busLineList", served);
		return o;
	}

	/** {result: one page starting at the item offset, pageParam: {totalNum}} */
	static JsonObject page(List<? extends JsonElement> all, RestServer.Request r) {
		int offset = Integer.parseInt(r.param("offset"));
		int size = Integer.parseInt(r.param("size"));
		JsonArray result = new JsonArray();
		for (int i = Math.max(offset, 0); i < all.size() && i < offset + size; i++) {
			result.add(all.get(i));
		}
		JsonObject pageParam = new JsonObject();
		pageParam.addProperty("totalNum", all.size());
		JsonObject o = new JsonObject();
		o.add("result", result);
		o.add("pageParam", pageParam);
		return o;
	}

	private Object searchLines(RestServer.Request r) {
		checkCity(r);
		String name = r.param("name").trim().toLowerCase();
		List<JsonElement> found = new ArrayList<JsonElement>();
		for (Line l : lines.values()) {
			if (l.name.toLowerCase().contains(name)) {
				found.add(simple(l));
			}
		}
		return page(found, r);
	}

	private Object searchStations(RestServer.Request r) {
		checkCity(r);
		String name = r.param("name").trim();
		List<JsonElement> found = new ArrayList<JsonElement>();
		for (Line l : lines.values()) {
			for (Station s : l.stations) {
				if (s.name.contains(name)) {
					found.add(station(s));
				}
			}
		}
		return page(found, r);
	}

	private Object nearbyStations(RestServer.Request r) {
		checkCity(r);
		final double lat = Double.parseDouble(r.param("lat")), lng = Double.parseDouble(r.param("lng"));
		double radius = Double.parseDouble(r.param("distance"));
		List<Station> found = new ArrayList<Station>();
		for (Line l : lines.values()) {
			for (Station s : l.stations) {
				if (StubPoiData.distance(lat, lng, s.lat, s.lng) <= radius) {
					found.add(s);
				}
			}
		}
		Collections.sort(found, Comparator.comparingDouble(s -> StubPoiData.distance(lat, lng, s.lat, s.lng)));
		JsonArray result = new JsonArray();
		for (Station s : found) {
			result.add(station(s));
		}
		return result;
	}

	/** the direction of the named line (written without "路") that runs from station on to station off */
	private Object lineFromTransfer(RestServer.Request r) {
		checkCity(r);
		String name = r.param("name");
		for (Line l : lines.values()) {
			if (l.name.equals(name) || l.name.replace("路", "").equals(name)) {
				int on = indexOf(l, r.param("on")), off = indexOf(l, r.param("off"));
				if (on >= 0 && off > on) {
					return full(l);
				}
			}
		}
		throw new RestServer.RestError(20301, "未找到线路: " + name);
	}

	/** a station named so, or so with a trailing 站 left off */
	private static int indexOf(Line l, String name) {
		for (int i = 0; i < l.stations.size(); i++) {
			String n = l.stations.get(i).name;
			if (n.equals(name) || n.equals(name + "站")) {
				return i;
			}
		}
		return -1;
	}

	/** the lines whose data is newer than the client's copy (or that the client holds with no time) */
	private Object sync(RestServer.Request r) {
		checkCity(r);
		JsonObject condition = r.json(JsonObject.class);
		JsonArray ids = condition.getAsJsonArray("busLineIds");
		JsonArray times = condition.getAsJsonArray("updateTimes");
		if (ids == null || times == null || ids.size() != times.size()) {
			throw new RestServer.RestError(20117, "输入参数为空");
		}
		JsonArray result = new JsonArray();
		for (int i = 0; i < ids.size(); i++) {
			Line l = lines.get(ids.get(i).getAsString());
			if (l != null && (times.get(i).isJsonNull() || date(times.get(i).getAsString()).before(date(l.updateTime)))) {
				result.add(full(l));
			}
		}
		return result;
	}

	// ---- buses

	private JsonArray buses(Line l) {
		JsonArray result = new JsonArray();
		for (int i = 0; i < l.buses.size(); i++) {
			result.add(bus(l, i));
		}
		return result;
	}

	private Object bus(RestServer.Request r) {
		checkCity(r);
		String busId = r.param("busId");
		for (Line l : lines.values()) {
			int i = l.buses.indexOf(busId);
			if (i >= 0) {
				return bus(l, i);
			}
		}
		throw new RestServer.RestError(20302, "车辆不存在: " + busId);
	}

	/**
	 * Bus i of n runs at the line's speed, i/n of the route ahead of bus 0, and starts again from the first
	 * station after the last one. Its place is worked out from the clock at each request.
	 */
	private JsonObject bus(Line l, int i) {
		double length = l.along[l.along.length - 1];
		double at = (System.currentTimeMillis() / 1000.0 * l.speed + length * i / l.buses.size()) % length;
		int k = 0;
		while (k < l.along.length - 2 && l.along[k + 1] <= at) {
			k++;
		}
		double f = (at - l.along[k]) / (l.along[k + 1] - l.along[k]);
		Station from = l.stations.get(k), to = l.stations.get(k + 1);
		JsonObject o = new JsonObject();
		o.addProperty("busId", l.buses.get(i));
		o.addProperty("buslineId", l.id);
		o.addProperty("coordinate", 1);
		o.addProperty("lat", from.lat + (to.lat - from.lat) * f);
		o.addProperty("lng", from.lng + (to.lng - from.lng) * f);
		o.addProperty("velocity", l.speed);
		o.addProperty("averageVelocity", l.speed);
		// 1 = at the station, 2 = left it
		o.addProperty("isArrvLft", at - l.along[k] <= AT_STATION ? "1" : "2");
		o.addProperty("stationSeqNum", k + 1);
		o.addProperty("actTime", new SimpleDateFormat(DATE_FORMAT).format(new Date()));
		o.addProperty("status", "1");
		o.addProperty("orgName", "湘潭市公交集团");
		return o;
	}

	// ---- transfer plans

	/**
	 * Plans from the start to the end point: one line from a station within WALK of the start to a later
	 * station within WALK of the end, or two lines with one change between stations CHANGE_WALK apart.
	 * Shortest total distance (walks included) first.
	 */
	private Object transfer(RestServer.Request r) {
		checkCity(r);
		double sLat = Double.parseDouble(r.param("sLat")), sLng = Double.parseDouble(r.param("sLng"));
		double eLat = Double.parseDouble(r.param("eLat")), eLng = Double.parseDouble(r.param("eLng"));
		List<JsonObject> plans = new ArrayList<JsonObject>();
		for (Line first : lines.values()) {
			int on = nearest(first, sLat, sLng);
			if (on < 0) {
				continue;
			}
			double walkOn = StubPoiData.distance(sLat, sLng, first.stations.get(on).lat, first.stations.get(on).lng);
			int off = nearest(first, eLat, eLng);
			if (off > on) {
				Station last = first.stations.get(off);
				plans.add(plan(walkOn + StubPoiData.distance(last.lat, last.lng, eLat, eLng), first, on, off, null, 0, 0));
			}
			for (Line second : lines.values()) {
				int end = nearest(second, eLat, eLng);
				if (second.name.equals(first.name) || end < 0) {
					continue;
				}
				JsonObject best = null;
				double bestDistance = Double.MAX_VALUE;
				double walkOff = StubPoiData.distance(second.stations.get(end).lat, second.stations.get(end).lng, eLat, eLng);
				for (int x = on + 1; x < first.stations.size(); x++) {
					for (int y = 0; y < end; y++) {
						double walk = walkOn + distance(first.stations.get(x), second.stations.get(y)) + walkOff;
						double total = walk + first.along[x] - first.along[on] + second.along[end] - second.along[y];
						if (walk - walkOn - walkOff <= CHANGE_WALK && total < bestDistance) {
							bestDistance = total;
							best = plan(walk, first, on, x, second, y, end);
						}
					}
				}
				if (best != null) {
					plans.add(best);
				}
			}
		}
		Collections.sort(plans, Comparator.comparingDouble(p -> p.get("totalDistance").getAsDouble()));
		JsonArray result = new JsonArray();
		for (JsonObject p : plans) {
			result.add(p);
		}
		return result;
	}

	/** index of the station nearest to the point within WALK, or -1 */
	private static int nearest(Line l, double lat, double lng) {
		int best = -1;
		for (int i = 0; i < l.stations.size(); i++) {
			double d = StubPoiData.distance(lat, lng, l.stations.get(i).lat, l.stations.get(i).lng);
			if (d <= WALK && (best < 0 || d < StubPoiData.distance(lat, lng, l.stations.get(best).lat, l.stations.get(best).lng))) {
				best = i;
			}
		}
		return best;
	}

	/** segments with 1-based on/off indexes; walk is the walking part of the total distance */
	private JsonObject plan(double walk, Line first, int on, int off, Line second, int on2, int off2) {
		JsonArray segments = new JsonArray();
		segments.add(segment(first, on, off));
		double total = walk + first.along[off] - first.along[on];
		int stations = off - on;
		if (second != null) {
			segments.add(segment(second, on2, off2));
			total += second.along[off2] - second.along[on2];
			stations += off2 - on2;
		}
		JsonObject o = new JsonObject();
		o.add("segments", segments);
		o.addProperty("totalDistance", Math.round(total));
		o.addProperty("stationCount", stations);
		o.addProperty("tranferCount", segments.size() - 1);
		return o;
	}

	private JsonObject segment(Line l, int on, int off) {
		JsonObject o = new JsonObject();
		o.add("busLine", full(l));
		o.addProperty("onIndex", on + 1);
		o.addProperty("offIndex", off + 1);
		return o;
	}

	// ---- favourites

	private synchronized Object favorites(RestServer.Request r) {
		JsonArray result = new JsonArray();
		for (JsonObject f : favorites.values()) {
			if (f.get("area").getAsString().equals(r.param("city")) && f.get("userId").getAsString().equals(r.param("userId"))) {
				result.add(f);
			}
		}
		return result;
	}

	private synchronized Object createFavorite(RestServer.Request r) {
		JsonObject f = r.json(JsonObject.class);
		for (String field : new String[] { "favoriteTag", "userId", "buslineId", "getOnStationId", "getOffStationId", "area" }) {
			if (!f.has(field)) {
				throw new RestServer.RestError(20117, "输入参数为空: " + field);
			}
		}
		Line l = lines.get(f.get("buslineId").getAsString());
		if (l == null || indexOf(l.stations, f.get("getOnStationId").getAsString()) < 0
				|| indexOf(l.stations, f.get("getOffStationId").getAsString()) < 0) {
			throw new RestServer.RestError(20301, "线路或站台不存在");
		}
		f.addProperty("id", "f" + nextId++);
		f.addProperty("state", "1");
		f.addProperty("updateTime", new SimpleDateFormat(DATE_FORMAT).format(new Date()));
		favorites.put(f.get("id").getAsString(), f);
		return f;
	}

	private static int indexOf(List<Station> stations, String id) {
		for (int i = 0; i < stations.size(); i++) {
			if (stations.get(i).id.equals(id)) {
				return i;
			}
		}
		return -1;
	}

	private synchronized Object deleteFavorite(String id) {
		JsonObject removed = favorites.remove(id);
		if (removed == null) {
			throw new RestServer.RestError(20303, "收藏不存在: " + id);
		}
		return removed;
	}

	private synchronized Object deleteFavorites(RestServer.Request r) {
		JsonArray ids = r.json(JsonObject.class).getAsJsonArray("favoriteIds");
		if (ids == null) {
			throw new RestServer.RestError(20117, "输入参数为空");
		}
		for (JsonElement id : ids) {
			favorites.remove(id.getAsString());
		}
		return null;
	}

	// ---- announcements, proposals, complaints

	private Object announcements(RestServer.Request r) {
		checkCity(r);
		List<JsonElement> all = new ArrayList<JsonElement>();
		for (JsonElement e : announcements) {
			all.add(e);
		}
		return page(all, r);
	}

	private synchronized Object proposals(RestServer.Request r) {
		checkCity(r);
		JsonArray result = new JsonArray();
		for (JsonObject p : proposals) {
			if (p.get("userId").getAsString().equals(r.param("userId"))) {
				JsonObject copy = p.deepCopy();
				copy.remove("replies");
				result.add(copy);
			}
		}
		return result;
	}

	private synchronized Object createProposal(RestServer.Request r) {
		JsonObject p = r.json(JsonObject.class);
		if (!p.has("userId") || !p.has("title") || !p.has("content")) {
			throw new RestServer.RestError(20117, "输入参数为空");
		}
		p.addProperty("id", "p" + (proposals.size() + 1));
		p.addProperty("state", "1");
		p.addProperty("updateTime", new SimpleDateFormat(DATE_FORMAT).format(new Date()));
		proposals.add(p);
		JsonObject copy = p.deepCopy();
		p.add("replies", new JsonArray());
		return copy;
	}

	private synchronized Object replies(String id) {
		for (JsonObject p : proposals) {
			if (p.get("id").getAsString().equals(id)) {
				return p.getAsJsonArray("replies");
			}
		}
		throw new RestServer.RestError(20304, "建议不存在: " + id);
	}

	private synchronized Object createComplaint(RestServer.Request r) {
		JsonObject c = r.json(JsonObject.class);
		if (!c.has("content") || !c.has("buslineId")) {
			throw new RestServer.RestError(20117, "输入参数为空");
		}
		c.addProperty("id", "c" + (complaints.size() + 1));
		complaints.add(c);
		return c;
	}

	// ---- helpers

	private static Date date(String s) {
		try {
			return new SimpleDateFormat(DATE_FORMAT).parse(s);
		} catch (ParseException e) {
			throw new RestServer.RestError(20100, "时间格式错误: " + s);
		}
	}

	private static double distance(Station a, Station b) {
		return StubPoiData.distance(a.lat, a.lng, b.lat, b.lng);
	}
}
