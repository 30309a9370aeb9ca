// Replacement server routes for coach and rural bus tickets, answered from the timetable in stubs/data/coach.json:
// stations whose name holds the typed text, the buses between two stations on a day (seats on sale; a day
// before today or past the presale window is refused, and today's buses that have left are dropped), and a
// bus's position: where it is along its route (a straight line between the two stations) at this moment.
package stubserver;

import com.baidu.mapapi.search.StubPoiData;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

final class CoachRoutes {

	static void register(RestServer s) {
		final JsonObject data = JsonParser.parseString(RestServer.readData("coach.json")).getAsJsonObject();
		s.route("GET", RestServer.APP + "coach/{name}", r -> stations(data, r.param("name")));
		s.route("GET", RestServer.APP + "coach/tickets/{org}/{dest}/{date}",
				r -> tickets(data, r.param("org"), r.param("dest"), r.param("date")));
		s.route("GET", RestServer.APP + "coach/position/{busId}", r -> position(data, r.param("busId")));
	}

	/** [{stationId, stationName}] of every station whose name contains the text */
	private static List<JsonObject> stations(JsonObject data, String name) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonElement e : data.getAsJsonArray("stations")) {
			JsonObject st = e.getAsJsonObject();
			if (st.get("stationName").getAsString().contains(name)) {
				JsonObject item = new JsonObject();
				item.add("stationId", st.get("stationId"));
				item.add("stationName", st.get("stationName"));
				found.add(item);
			}
		}
		return found;
	}

	/** [CoachTicket] for the buses from org to dest on date (yyyyMMdd), in departure order */
	private static List<JsonObject> tickets(JsonObject data, String org, String dest, String date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		format.setLenient(false);
		Calendar day = Calendar.getInstance();
		try {
			day.setTime(format.parse(date));
		} catch (ParseException e) {
			throw new RestServer.RestError(20100, "日期格式错误: " + date);
		}
		Calendar now = Calendar.getInstance();
		String today = format.format(now.getTime());
		Calendar last = Calendar.getInstance();
		last.add(Calendar.DATE, data.get("presaleDays").getAsInt());
		if (date.compareTo(today) < 0) {
			throw new RestServer.RestError(20201, "发车日期已过");
		}
		if (date.compareTo(format.format(last.getTime())) > 0) {
			throw new RestServer.RestError(20202, "超出预售期");
		}
		String clock = new SimpleDateFormat("HH:mm").format(now.getTime());
		JsonObject station = station(data, org);
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonElement e : data.getAsJsonArray("routes")) {
			JsonObject route = e.getAsJsonObject();
			if (!route.get("org").getAsString().equals(org) || !route.get("dest").getAsString().equals(dest)) {
				continue;
			}
			for (JsonElement b : route.getAsJsonArray("buses")) {
				JsonObject bus = b.getAsJsonObject();
				String start = bus.get("busStartTime").getAsString();
				if (date.equals(today) && start.compareTo(clock) <= 0) {
					continue;
				}
				JsonObject t = new JsonObject();
				for (String key : new String[] { "busId", "vehicleTypeName", "busStartTime", "fullPrice", "halfPrice",
						"busTypeName", "totalSeat" }) {
					t.add(key, bus.get(key));
				}
				t.add("saleSeatQuantity", bus.get("saleSeat"));
				t.addProperty("busDate", date);
				t.add("routeName", route.get("routeName"));
				t.add("mileage", route.get("mileage"));
				t.add("stationId", station.get("stationId"));
				t.add("stationName", station.get("stationName"));
				found.add(t);
			}
		}
		found.sort((a, b) -> a.get("busStartTime").getAsString().compareTo(b.get("busStartTime").getAsString()));
		return found;
	}

	/** {busNo, lat, lng, speed}: before its start time the bus waits at the origin, after arrival at the end */
	private static JsonObject position(JsonObject data, String busId) {
		for (JsonElement e : data.getAsJsonArray("routes")) {
			JsonObject route = e.getAsJsonObject();
			for (JsonElement b : route.getAsJsonArray("buses")) {
				JsonObject bus = b.getAsJsonObject();
				if (busId.isEmpty() || !bus.get("busId").getAsString().equals(busId)) {
					continue;
				}
				JsonObject from = station(data, route.get("org").getAsString());
				JsonObject to = station(data, route.get("dest").getAsString());
				String[] hm = bus.get("busStartTime").getAsString().split(":");
				Calendar now = Calendar.getInstance();
				double minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + now.get(Calendar.SECOND) / 60.0
						- (Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]));
				double duration = route.get("minutes").getAsDouble();
				double f = Math.max(0, Math.min(1, minutes / duration));
				double lat1 = from.get("lat").getAsDouble(), lng1 = from.get("lng").getAsDouble();
				double lat2 = to.get("lat").getAsDouble(), lng2 = to.get("lng").getAsDouble();
				JsonObject pos = new JsonObject();
				pos.add("busNo", bus.get("busNo"));
				pos.addProperty("lat", lat1 + (lat2 - lat1) * f);
				pos.addProperty("lng", lng1 + (lng2 - lng1) * f);
				pos.addProperty("speed", f > 0 && f < 1 ? StubPoiData.distance(lat1, lng1, lat2, lng2) / (duration * 60) : 0);
				return pos;
			}
		}
		throw new RestServer.RestError(20404, "无此车辆: " + busId);
	}

	private static JsonObject station(JsonObject data, String id) {
		for (JsonElement e : data.getAsJsonArray("stations")) {
			if (e.getAsJsonObject().get("stationId").getAsString().equals(id)) {
				return e.getAsJsonObject();
			}
		}
		throw new RestServer.RestError(20404, "无此车站: " + id);
	}
}
