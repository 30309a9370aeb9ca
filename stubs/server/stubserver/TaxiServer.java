// Stand-in for the taxi dispatch server (TaxiUrls, base ".../wisdom/"), which dispatches real taxis and is not
// rebuilt: a plain server on 127.0.0.1 that lets the passenger screens run. It keeps the taxis of
// /stubdata/taxis.json (WGS-84 positions in Xiangtan), issues access tokens (Token), and tells the two uses of
// CallCar apart as the app sends them: a nearby search carries only lng/lat (free taxis within 3 km), a call carries
// the passenger and the pickup (onLng/onLat). A call is sent to the free taxis within its radius (3 km when none is
// given) and then moves one step on each GetOrderResult query (the app polls every 5 s):
// dispatched (status 0) -> accepted by the nearest of them (1; 10 when there is none) -> arriving (1, the taxi drives
// 200 m a step toward the pickup) -> aboard (1, driving to the destination; without one the ride ends at the next
// step) -> finished (4, the taxi is free again). CancelOrder ends an open order (status 2) and frees its taxi.
// A booked call (tcType 1) is dispatched at once, as if its time had come. Replies are plain JSON, not the REST envelope.
package stubserver;

import com.baidu.mapapi.search.StubPoiData;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * All state lives in one instance, and handle is synchronized, so requests arriving on the cached
 * threads change taxis, orders and tokens one at a time. In serve, any RuntimeException from
 * handle, such as a missing or non-numeric parameter, becomes a 400 reply carrying the exception
 * text. Tokens are checked on every path except Token and the nearby search, and they lapse
 * TOKEN_EXPIRES seconds after they are issued. A taxi belongs to at most one order through
 * Taxi.order. near skips taxis that have an order, and free clears it. An order's sent list is
 * fixed when the call is made, so a taxi freed after that is never offered to that order. For
 * example, an order whose sent taxis have all been taken by other orders by its first
 * GetOrderResult turns to status 10. Later polls leave that order as it is.
 */
public class TaxiServer {

	public static final String BASE = "/wisdom/";
	public static final int TOKEN_EXPIRES = 7200;
	static final double STEP = 200; // metres a taxi drives in one step
	static final double SEARCH_RADIUS = 3000; // metres

	static class Taxi {
		String vehNo, deviceId, driverName, phone;
		double lat, lng;
		Order order;
	}

	static class Order {
		long id;
		double onLat, onLng;
		Double offLat, offLng;
		List<Taxi> sent = new ArrayList<Taxi>();
		Taxi taxi;
		int status;
		boolean aboard;
	}

	private final HttpServer server;
	private final List<Taxi> taxis = new ArrayList<Taxi>();
	private final Map<Long, Order> orders = new HashMap<Long, Order>();
	private final Map<String, Long> tokens = new HashMap<String, Long>();
	private long nextOrderId = 1001;
	private Map<String, String> lastCall;

	/** Starts the server on 127.0.0.1:port (0 = a free port). */
	public TaxiServer(int port) throws IOException {
		reset();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-taxi");
			t.setDaemon(true);
			return t;
		}));
		server.createContext(BASE, this::serve);
		server.start();
	}

	/** Puts the taxis of the data file back where it has them, all free. */
	public synchronized void reset() {
		taxis.clear();
		for (JsonElement e : JsonParser.parseString(RestServer.readData("taxis.json")).getAsJsonArray()) {
			JsonObject o = e.getAsJsonObject();
			Taxi t = new Taxi();
			t.vehNo = o.get("vehNo").getAsString();
			t.deviceId = o.get("deviceId").getAsString();
			t.driverName = o.get("driverName").getAsString();
			t.phone = o.get("phone").getAsString();
			t.lat = o.get("lat").getAsDouble();
			t.lng = o.get("lng").getAsDouble();
			taxis.add(t);
		}
	}

	/** the value for AppConfig.TAXI_BASE_URL */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
	}

	/** the parameters of the last call (not search) on CallCar, for tests */
	public synchronized Map<String, String> lastCall() {
		return lastCall;
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange ex) throws IOException {
		Map<String, String> q = RestServer.parseQuery(ex.getRequestURI().getRawQuery());
		int[] status = { 200 };
		JsonElement reply;
		try {
			reply = handle(ex.getRequestURI().getPath().substring(BASE.length()), q, status);
		} catch (RuntimeException e) { // a missing or bad number
			status[0] = 400;
			reply = message(e.toString());
		}
		byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		ex.sendResponseHeaders(status[0], out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private synchronized JsonElement handle(String path, Map<String, String> q, int[] status) {
		if (path.equals("Token")) {
			JsonObject o = new JsonObject();
			boolean ok = q.get("token") != null && !q.get("token").isEmpty();
			o.addProperty("Success", ok);
			if (ok) {
				String token = UUID.randomUUID().toString().replace("-", "");
				tokens.put(token, System.currentTimeMillis() + TOKEN_EXPIRES * 1000L);
				o.addProperty("Access_Token", token);
				o.addProperty("Expires_In", TOKEN_EXPIRES);
			}
			return o;
		}
		if (path.equals("CallCar") && !q.containsKey("passenger") && !q.containsKey("onLng")) {
			return search(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lng")));
		}
		Long expiry = q.get("accessToken") == null ? null : tokens.get(q.get("accessToken"));
		boolean authorised = expiry != null && expiry > System.currentTimeMillis();
		if (path.equals("CallCar")) {
			return call(q, authorised);
		}
		Order order = q.get("orderNo") == null ? null : orders.get(Long.parseLong(q.get("orderNo")));
		if (!authorised || order == null) {
			status[0] = authorised ? 404 : 401;
			return message(authorised ? "订单不存在" : "accessToken无效");
		}
		switch (path) {
		case "CallCar/GetOrderSendVehicle":
			JsonObject count = new JsonObject();
			count.addProperty("count", order.sent.size());
			return count;
		case "CallCar/GetOrderResult":
			step(order);
			JsonObject result = order.taxi == null ? new JsonObject() : taxiJson(order.taxi);
			result.addProperty("status", order.status);
			if (order.taxi != null) {
				result.addProperty("driverName", order.taxi.driverName);
				result.addProperty("phone", order.taxi.phone);
			}
			return result;
		case "CallCar/GetMyCarLocation":
			if (order.taxi == null) {
				status[0] = 404;
				return message("订单尚无应答车辆");
			}
			return taxiJson(order.taxi);
		case "CallCar/CancelOrder":
			JsonObject cancel = new JsonObject();
			boolean open = order.status == 0 || order.status == 1;
			if (open) {
				order.status = 2;
				free(order);
			}
			cancel.addProperty("result", open);
			return cancel;
		default:
			status[0] = 404;
			return message("no such path: " + path);
		}
	}

	private JsonObject search(double lat, double lng) {
		JsonArray list = new JsonArray();
		for (Taxi t : near(lat, lng, SEARCH_RADIUS)) {
			list.add(taxiJson(t));
		}
		JsonObject o = new JsonObject();
		o.add("list", list);
		return o;
	}

	private JsonObject call(Map<String, String> q, boolean authorised) {
		JsonObject o = new JsonObject();
		String error = !authorised ? "accessToken无效"
				: q.get("passenger") == null || q.get("onLng") == null || q.get("onLat") == null ? "叫车参数不全" : null;
		o.addProperty("success", error == null);
		if (error != null) {
			o.addProperty("msg", error);
			return o;
		}
		lastCall = q;
		Order order = new Order();
		order.id = nextOrderId++;
		order.onLat = Double.parseDouble(q.get("onLat"));
		order.onLng = Double.parseDouble(q.get("onLng"));
		if (q.get("offLat") != null && q.get("offLng") != null) {
			order.offLat = Double.parseDouble(q.get("offLat"));
			order.offLng = Double.parseDouble(q.get("offLng"));
		}
		order.sent.addAll(near(order.onLat, order.onLng,
				q.get("radius") == null ? SEARCH_RADIUS : Double.parseDouble(q.get("radius"))));
		orders.put(order.id, order);
		o.addProperty("orderId", order.id);
		return o;
	}

	/** One step of an order's progress. */
	private void step(Order order) {
		if (order.status == 0) {
			for (Taxi t : order.sent) { // nearest first
				if (t.order == null) {
					order.taxi = t;
					t.order = order;
					order.status = 1;
					return;
				}
			}
			order.status = 10;
		} else if (order.status == 1 && !order.aboard) {
			order.aboard = drive(order.taxi, order.onLat, order.onLng);
		} else if (order.status == 1 && (order.offLat == null || drive(order.taxi, order.offLat, order.offLng))) {
			order.status = 4;
			free(order);
		}
	}

	/** Drives the taxi one step toward the point; true when it is there. */
	private static boolean drive(Taxi t, double lat, double lng) {
		double d = StubPoiData.distance(t.lat, t.lng, lat, lng);
		double f = d <= STEP ? 1 : STEP / d;
		t.lat += (lat - t.lat) * f;
		t.lng += (lng - t.lng) * f;
		return f == 1;
	}

	private void free(Order order) {
		if (order.taxi != null) {
			order.taxi.order = null;
		}
	}

	/** free taxis within the radius, nearest first */
	private List<Taxi> near(double lat, double lng, double radius) {
		List<Taxi> found = new ArrayList<Taxi>();
		for (Taxi t : taxis) {
			if (t.order == null && StubPoiData.distance(lat, lng, t.lat, t.lng) <= radius) {
				found.add(t);
			}
		}
		found.sort((a, b) -> Double.compare(StubPoiData.distance(lat, lng, a.lat, a.lng),
				StubPoiData.distance(lat, lng, b.lat, b.lng)));
		return found;
	}

	private static JsonObject taxiJson(Taxi t) {
		JsonObject o = new JsonObject();
		o.addProperty("latitude", t.lat);
		o.addProperty("longitude", t.lng);
		o.addProperty("vehNo", t.vehNo);
		o.addProperty("deviceId", t.deviceId);
		return o;
	}

	private static JsonObject message(String msg) {
		JsonObject o = new JsonObject();
		o.addProperty("msg", msg);
		return o;
	}
}
