// Replacement for the 12306 train queries, over http on 127.0.0.1 under /otn/ (AppConfig.TRAIN_BASE_URL points
// there), answered from the stations and timetable in stubs/data/train.json: the station name list
// (station_name.js), the trains between two stations on a day with the seats left per class (lcxxcx/query), the
// fares of a train between two of its stops by distance (leftTicket/queryTicketPrice) and a train's stop list
// (czxx/queryByTrainNo). Answers are {"status":true,"httpstatus":200,"data":...}; a refused query has no data.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.Map;

/**
 * Reads train.json once and answers each request the same way on every call. serve sends the
 * request by path to one handler, which either fills data or throws an IllegalArgumentException.
 * That exception still comes back as HTTP 200, with status false and the message. An unknown path
 * gets a bare 404. Each stop is a row of [telecode, arrive, depart, km]. minutesAt puts times in
 * order across midnight by adding a day whenever a time falls below the one before it. Seat counts
 * of 20 or more show as 有, zero shows as 无, and a class the train lacks shows as --. A fare is the
 * km times the class rate, rounded to the nearest half yuan. For example, 37 km in yz at 0.10
 * gives 3.7, and 3.7 times 2 is 7.4, which rounds to 7, so the fare is ¥3.5.
 */
public class TrainServer {

	/** seat class: {field in a query row, letter in seat_types, key in the price answer, yuan per km} */
	private static final String[][] CLASSES = { { "swz", "9", "A9", "1.46" }, { "tz", "P", "P", "0.88" },
			{ "zy", "M", "M", "0.74" }, { "ze", "O", "O", "0.46" }, { "gr", "6", "A6", "0.45" }, { "rw", "4", "A4", "0.30" },
			{ "yw", "3", "A3", "0.20" }, { "rz", "2", "A2", "0.15" }, { "yz", "1", "A1", "0.10" }, { "wz", "", "WZ", "" },
			{ "qt", "", "QT", "" } };

	private final HttpServer server;
	private final JsonObject data = JsonParser.parseString(RestServer.readData("train.json")).getAsJsonObject();

	/** Starts on 127.0.0.1:port (0 = a free port). */
	public TrainServer(int port) {
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.createContext("/otn/", this::serve);
		server.start();
	}

	/** the https base the app names, here: http://127.0.0.1:port/otn/ */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/otn/";
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/otn/".length());
		Map<String, String> q = RestServer.parseQuery(ex.getRequestURI().getRawQuery());
		String type = "application/json;charset=UTF-8";
		String body;
		if (path.equals("resources/js/framework/station_name.js")) {
			type = "application/javascript;charset=UTF-8";
			body = stationNames();
		} else {
			JsonObject answer = new JsonObject();
			answer.addProperty("status", true);
			answer.addProperty("httpstatus", 200);
			try {
				if (path.equals("lcxxcx/query")) {
					answer.add("data", query(q.get("from_station"), q.get("to_station"), day(q.get("queryDate"))));
				} else if (path.equals("leftTicket/queryTicketPrice")) {
					day(q.get("train_date"));
					answer.add("data", price(q.get("train_no"), q.get("from_station_no"), q.get("to_station_no"), q.get("seat_types")));
				} else if (path.equals("czxx/queryByTrainNo")) {
					day(q.get("depart_date"));
					answer.add("data", stops(q.get("train_no"), q.get("from_station_telecode"), q.get("to_station_telecode")));
				} else {
					ex.sendResponseHeaders(404, -1);
					ex.close();
					return;
				}
			} catch (IllegalArgumentException e) {
				answer.addProperty("status", false);
				JsonArray messages = new JsonArray();
				messages.add(e.getMessage());
				answer.add("messages", messages);
			}
			body = answer.toString();
		}
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	/** var station_names ='@abbr|name|TELECODE|pinyin|short|index@...'; */
	private String stationNames() {
		StringBuilder sb = new StringBuilder("var station_names ='");
		int i = 0;
		for (JsonElement e : data.getAsJsonArray("stations")) {
			JsonArray st = e.getAsJsonArray();
			sb.append('@');
			for (JsonElement f : st) {
				sb.append(f.getAsString()).append('|');
			}
			sb.append(i++);
		}
		return sb.append("';").toString();
	}

	/** a day within the presale window: from today to presaleDays ahead */
	private LocalDate day(String text) {
		LocalDate day;
		try {
			day = LocalDate.parse(text == null ? "" : text);
		} catch (DateTimeParseException e) {
			throw new IllegalArgumentException("日期格式错误");
		}
		if (day.isBefore(LocalDate.now()) || day.isAfter(LocalDate.now().plusDays(data.get("presaleDays").getAsInt()))) {
			throw new IllegalArgumentException("查询日期不在预售期内");
		}
		return day;
	}

	/** {datas:[row]}: each train that runs that day and stops at from before to */
	private JsonObject query(String from, String to, LocalDate day) {
		JsonArray rows = new JsonArray();
		for (JsonElement e : data.getAsJsonArray("trains")) {
			JsonObject train = e.getAsJsonObject();
			JsonArray stops = train.getAsJsonArray("stops");
			int a = stopIndex(stops, from), b = stopIndex(stops, to);
			if (a < 0 || b <= a || (train.has("days")
					&& train.get("days").getAsString().indexOf('0' + day.getDayOfWeek().getValue()) < 0)) {
				continue;
			}
			JsonObject row = new JsonObject();
			row.add("train_no", train.get("train_no"));
			row.add("station_train_code", train.get("code"));
			row.addProperty("from_station_telecode", from);
			row.addProperty("to_station_telecode", to);
			row.addProperty("from_station_name", stationName(from));
			row.addProperty("to_station_name", stationName(to));
			row.add("start_time", stops.get(a).getAsJsonArray().get(2));
			row.add("arrive_time", stops.get(b).getAsJsonArray().get(1));
			int minutes = minutesAt(stops, b, 1) - minutesAt(stops, a, 2);
			row.addProperty("lishi", String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60));
			row.addProperty("from_station_no", String.format(Locale.US, "%02d", a + 1));
			row.addProperty("to_station_no", String.format(Locale.US, "%02d", b + 1));
			JsonObject seats = train.getAsJsonObject("seats");
			StringBuilder seatTypes = new StringBuilder();
			for (String[] c : CLASSES) {
				String left = "--";
				if (seats.has(c[0])) {
					int n = seats.get(c[0]).getAsInt();
					left = n == 0 ? "无" : n >= 20 ? "有" : String.valueOf(n);
					seatTypes.append(c[1]);
				}
				row.addProperty(c[0] + "_num", left);
			}
			row.addProperty("seat_types", seatTypes.toString());
			rows.add(row);
		}
		JsonObject result = new JsonObject();
		result.addProperty("flag", true);
		result.add("datas", rows);
		return result;
	}

	/** {price key: "¥yuan"} for each class in seatTypes (and standing, priced as the cheapest seat it shares) */
	private JsonObject price(String trainNo, String fromNo, String toNo, String seatTypes) {
		JsonObject train = train(trainNo);
		JsonArray stops = train.getAsJsonArray("stops");
		int a, b;
		try {
			a = Integer.parseInt(fromNo) - 1;
			b = Integer.parseInt(toNo) - 1;
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("站序错误");
		}
		if (a < 0 || b <= a || b >= stops.size()) {
			throw new IllegalArgumentException("站序错误");
		}
		int km = stops.get(b).getAsJsonArray().get(3).getAsInt() - stops.get(a).getAsJsonArray().get(3).getAsInt();
		JsonObject seats = train.getAsJsonObject("seats");
		JsonObject prices = new JsonObject();
		String cheapest = null;
		for (String[] c : CLASSES) {
			if (!c[1].isEmpty() && seatTypes != null && seatTypes.contains(c[1]) && seats.has(c[0])) {
				cheapest = String.format(Locale.US, "¥%.1f", Math.round(km * Double.parseDouble(c[3]) * 2) / 2.0);
				prices.addProperty(c[2], cheapest);
			}
		}
		if (seats.has("wz") && cheapest != null) {
			prices.addProperty("WZ", cheapest);
		}
		prices.addProperty("train_no", trainNo);
		return prices;
	}

	/** {data:[{station_no, station_name, arrive_time, start_time, stopover_time, isEnabled}]} */
	private JsonObject stops(String trainNo, String from, String to) {
		JsonArray stops = train(trainNo).getAsJsonArray("stops");
		int a = stopIndex(stops, from), b = stopIndex(stops, to);
		JsonArray list = new JsonArray();
		for (int i = 0; i < stops.size(); i++) {
			JsonArray s = stops.get(i).getAsJsonArray();
			boolean first = i == 0, last = i == stops.size() - 1;
			JsonObject stop = new JsonObject();
			stop.addProperty("station_no", String.format(Locale.US, "%02d", i + 1));
			stop.addProperty("station_name", stationName(s.get(0).getAsString()));
			stop.add("arrive_time", s.get(1));
			stop.add("start_time", last ? s.get(1) : s.get(2));
			stop.addProperty("stopover_time", first || last ? "----" : (minutesAt(stops, i, 2) - minutesAt(stops, i, 1)) + "分钟");
			stop.addProperty("isEnabled", i >= a && i <= b && a >= 0);
			list.add(stop);
		}
		JsonObject result = new JsonObject();
		result.add("data", list);
		return result;
	}

	private JsonObject train(String trainNo) {
		for (JsonElement e : data.getAsJsonArray("trains")) {
			if (e.getAsJsonObject().get("train_no").getAsString().equals(trainNo)) {
				return e.getAsJsonObject();
			}
		}
		throw new IllegalArgumentException("无此车次");
	}

	private static int stopIndex(JsonArray stops, String telecode) {
		for (int i = 0; i < stops.size(); i++) {
			if (stops.get(i).getAsJsonArray().get(0).getAsString().equals(telecode)) {
				return i;
			}
		}
		return -1;
	}

	/** minutes since the train's start of the time in column col (1 arrive, 2 depart) of stop i; past midnight counts on */
	private static int minutesAt(JsonArray stops, int i, int col) {
		int total = 0, previous = -1;
		for (int k = 0; k <= i; k++) {
			for (int c = 1; c <= 2; c++) {
				String t = stops.get(k).getAsJsonArray().get(c).getAsString();
				if (t.contains(":")) {
					int m = Integer.parseInt(t.substring(0, 2)) * 60 + Integer.parseInt(t.substring(3));
					while (previous >= 0 && m + total < previous) {
						total += 24 * 60;
					}
					previous = m + total;
				}
				if (k == i && c == col) {
					return previous;
				}
			}
		}
		return previous;
	}

	private String stationName(String telecode) {
		for (JsonElement e : data.getAsJsonArray("stations")) {
			if (e.getAsJsonArray().get(2).getAsString().equals(telecode)) {
				return e.getAsJsonArray().get(1).getAsString();
			}
		}
		throw new IllegalArgumentException("无此车站: " + telecode);
	}
}
