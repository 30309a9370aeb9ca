// Replacement for the Ctrip OTA_FlightSearch SOAP service, over http on 127.0.0.1 (AppConfig.FLIGHT_URL points
// at getUrl()), answered from the schedule in stubs/data/flights.json: it checks the request header's alliance,
// SID and signature, then lists the flights from one city to another on a day (each airport belongs to a
// city; a flight flies on its Days of the week, every day without them), by take-off time, at the day's
// discounted price (fare x rate, to 10 yuan). A refused request answers ResultCode="Fail" with its ResultMsg.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class FlightServer {

	public static final String PATH = "/Flight/DomesticFlight/OTA_FlightSearch.asmx";

	private final HttpServer server;
	private final JsonObject data = JsonParser.parseString(RestServer.readData("flights.json")).getAsJsonObject();

	/** Starts on 127.0.0.1:port (0 = a free port). */
	public FlightServer(int port) {
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.createContext(PATH, this::serve);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	private void serve(HttpExchange ex) throws IOException {
		String result;
		try {
			Document soap = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			Node param = soap.getElementsByTagName("requestXML").item(0);
			if (param == null) {
				throw new IllegalArgumentException("缺少requestXML");
			}
			result = search(parse(param.getTextContent()));
		} catch (IllegalArgumentException e) {
			result = "<Response><Header ResultCode=\"Fail\" ResultMsg=\"" + e.getMessage() + "\"/></Response>";
		}
		String reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body><RequestResponse xmlns=\"http://ctrip.com/\"><RequestResult>"
				+ result.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				+ "</RequestResult></RequestResponse></soap:Body></soap:Envelope>";
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private String search(Document request) {
		Element header = (Element) request.getElementsByTagName("Header").item(0);
		if (header == null || !"OTA_FlightSearch".equals(header.getAttribute("RequestType"))) {
			throw new IllegalArgumentException("RequestType错误");
		}
		JsonObject alliance = null;
		for (JsonElement e : data.getAsJsonArray("alliances")) {
			JsonObject a = e.getAsJsonObject();
			if (a.get("AllianceID").getAsString().equals(header.getAttribute("AllianceID"))
					&& a.get("SID").getAsString().equals(header.getAttribute("SID"))) {
				alliance = a;
			}
		}
		if (alliance == null || !md5(header.getAttribute("TimeStamp") + header.getAttribute("AllianceID")
				+ md5(alliance.get("SecretKey").getAsString()) + header.getAttribute("SID") + "OTA_FlightSearch")
				.equals(header.getAttribute("Signature"))) {
			throw new IllegalArgumentException("签名错误");
		}
		String from = text(request, "DepartCity"), to = text(request, "ArriveCity"), date = text(request, "DepartDate");
		LocalDate day;
		try {
			day = LocalDate.parse(date);
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("DepartDate格式错误");
		}
		if (day.isBefore(LocalDate.now()) || day.isAfter(LocalDate.now().plusDays(data.get("presaleDays").getAsInt()))) {
			throw new IllegalArgumentException("DepartDate不在可查询的日期内");
		}
		JsonObject airports = data.getAsJsonObject("airports");
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonElement e : data.getAsJsonArray("flights")) {
			JsonObject f = e.getAsJsonObject();
			if (airports.get(f.get("DPortCode").getAsString()).getAsString().equals(from)
					&& airports.get(f.get("APortCode").getAsString()).getAsString().equals(to)
					&& (!f.has("Days") || f.get("Days").getAsString().indexOf('0' + day.getDayOfWeek().getValue()) >= 0)) {
				found.add(f);
			}
		}
		found.sort((a, b) -> a.get("TakeOff").getAsString().compareTo(b.get("TakeOff").getAsString()));
		StringBuilder list = new StringBuilder();
		for (JsonObject f : found) {
			String takeOff = f.get("TakeOff").getAsString(), arrive = f.get("Arrive").getAsString();
			list.append("<DomesticFlightData><DepartCityCode>").append(from).append("</DepartCityCode><ArriveCityCode>")
					.append(to).append("</ArriveCityCode><TakeOffTime>").append(day).append('T').append(takeOff)
					.append(":00</TakeOffTime><ArriveTime>").append(arrive.compareTo(takeOff) < 0 ? day.plusDays(1) : day)
					.append('T').append(arrive).append(":00</ArriveTime>");
			for (String key : new String[] { "Flight", "CraftType", "AirlineCode", "DPortCode", "APortCode", "StopTimes",
					"Rate", "AdultOilFee" }) {
				list.append('<').append(key).append('>').append(f.get(key).getAsString()).append("</").append(key).append('>');
			}
			list.append("<Price>").append(Math.round(f.get("Fare").getAsInt() * f.get("Rate").getAsDouble() / 10) * 10)
					.append("</Price><StandardPrice>").append(f.get("Fare").getAsInt()).append("</StandardPrice></DomesticFlightData>");
		}
		return "<Response><Header ResultCode=\"Success\" Timestamp=\"" + System.currentTimeMillis() / 1000
				+ "\"/><FlightSearchResponse><RecordCount>" + found.size() + "</RecordCount><FlightRoutes><DomesticFlightRoute>"
				+ "<FlightsList>" + list + "</FlightsList></DomesticFlightRoute></FlightRoutes></FlightSearchResponse></Response>";
	}

	private static String text(Document doc, String tag) {
		Node n = doc.getElementsByTagName(tag).item(0);
		if (n == null || n.getTextContent().trim().isEmpty()) {
			throw new IllegalArgumentException("缺少" + tag);
		}
		return n.getTextContent().trim();
	}

	private static Document parse(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalArgumentException("XML格式错误");
		}
	}

	private static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
