// Replacement for the Baidu place search web API (GET place/v2/search; not the real service) on 127.0.0.1: the places
// of a category (query) within radius metres of location "lat,lng", nearest first, page_num (from 0) of page_size, from
// the POI data set stubs/data/poi.json that the MKSearch stand-in answers from. Answer:
// {"status":0,"message":"ok","total":n,"results":[{"name","location":{"lat","lng"},"address","uid"}]}; a missing or
// unreadable query/location gives status 2 "Parameter Invalid".
package stubserver;

import com.baidu.mapapi.search.StubPoiData;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaceSearchServer {

	public static final String PATH = "/place/v2/search";
	/** the nearby screen's category words that the data set tags otherwise */
	private static final Map<String, String> TAGS = new HashMap<String, String>();
	static {
		TAGS.put("餐饮", "美食");
		TAGS.put("购物中心", "购物");
		TAGS.put("ATM", "银行");
	}

	private final HttpServer server;

	/** Starts the server on 127.0.0.1:port (0 = a free port). */
	public PlaceSearchServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PATH, this::serve);
		server.start();
	}

	/** the address for waybook.place_search_url */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	/** the answer to one search; a missing or unreadable parameter throws */
	private static JsonObject search(Map<String, String> q) {
		String query = q.get("query");
		String[] location = q.get("location").split(",");
		double lat = Double.parseDouble(location[0]);
		double lng = Double.parseDouble(location[1]);
		int radius = Integer.parseInt(q.getOrDefault("radius", "1000"));
		int size = Integer.parseInt(q.getOrDefault("page_size", "10"));
		int page = Integer.parseInt(q.getOrDefault("page_num", "0"));
		if (query.isEmpty()) {
			throw new IllegalArgumentException();
		}
		String tag = TAGS.getOrDefault(query, query);
		List<StubPoiData.Entry> found = new ArrayList<StubPoiData.Entry>();
		for (StubPoiData.Entry e : StubPoiData.byDistance(lat, lng)) {
			if (StubPoiData.distance(lat, lng, e.lat, e.lng) <= radius && (tag.equals(e.tag) || e.name.contains(query))) {
				found.add(e);
			}
		}
		JsonObject answer = new JsonObject();
		JsonArray results = new JsonArray();
		for (int i = page * size; i >= 0 && i < Math.min(found.size(), (page + 1) * size); i++) {
			StubPoiData.Entry e = found.get(i);
			JsonObject place = new JsonObject();
			place.addProperty("name", e.name);
			JsonObject point = new JsonObject();
			point.addProperty("lat", e.lat);
			point.addProperty("lng", e.lng);
			place.add("location", point);
			place.addProperty("address", e.address);
			place.addProperty("uid", e.uid);
			results.add(place);
		}
		answer.addProperty("status", 0);
		answer.addProperty("message", "ok");
		answer.addProperty("total", found.size());
		answer.add("results", results);
		return answer;
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			Map<String, String> q = RestServer.parseQuery(ex.getRequestURI().getRawQuery());
			JsonObject answer;
			try {
				answer = search(q);
			} catch (RuntimeException e) {
				answer = new JsonObject();
				answer.addProperty("status", 2);
				answer.addProperty("message", "Parameter Invalid");
			}
			byte[] out = RestServer.GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
		} finally {
			ex.close();
		}
	}
}
