// Replacement server for tests and runs: the road-condition ("spill") report paths of the region's "bus" server
// (TrafficManager): reports newest first in pages, posting a report, uploading a picture (multipart part "file",
// answered with the picture id that the report then names) and the picture itself. Reports and pictures start
// from stubs/data/traffic.json (a report is [title, content, publisher, time, [picture ids]]); posted ones are kept.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the reports and pictures once, when the routes are registered, and keeps them in memory
 * for the life of the RestServer. Reads and changes go through synchronized methods. add puts each
 * report at the front, so the seed reports are sorted by their updateTime text afterward, while
 * posted reports, stamped with the current time, stay at the front. A new picture takes the map
 * size plus one as its id. A posted report takes the next spillSeq, and every picture id it names
 * must already exist.
 */
final class TrafficRoutes {

	/** newest first */
	private final List<JsonObject> spills = new ArrayList<JsonObject>();
	private final Map<Integer, byte[]> pictures = new HashMap<Integer, byte[]>();
	private int spillSeq;

	static void register(RestServer s) {
		final TrafficRoutes t = new TrafficRoutes();
		JsonObject data = JsonParser.parseString(RestServer.readData("traffic.json")).getAsJsonObject();
		for (Map.Entry<String, JsonElement> p : data.getAsJsonObject("pictures").entrySet()) {
			t.pictures.put(Integer.valueOf(p.getKey()), RestServer.readBytes(p.getValue().getAsString()));
		}
		for (JsonElement e : data.getAsJsonArray("spills")) {
			JsonArray a = e.getAsJsonArray();
			t.add(data.get("area").getAsInt(), a.get(0).getAsString(), a.get(1).getAsString(), a.get(2).getAsString(),
					a.get(3).getAsString(), a.get(4).getAsJsonArray());
		}
		t.spills.sort((x, y) -> y.get("updateTime").getAsString().compareTo(x.get("updateTime").getAsString()));
		String app = RestServer.APP + "roadCondition/spill";
		s.route("GET", app + "/{area}/{offset}/{size}", r -> BusRoutes.page(t.inArea(Integer.parseInt(r.param("area"))), r));
		s.route("POST", app, r -> t.post(r.json(JsonObject.class)));
		s.route("POST", app + "/uploadPic/{userId}", r -> t.upload(UserRoutes.filePart(r)));
		s.route("GET", app + "/getPic/{picId}", r -> t.picture(Integer.parseInt(r.param("picId"))));
	}

	private JsonObject add(int area, String title, String content, String publisher, String time, JsonArray picIds) {
		JsonArray pics = new JsonArray();
		for (JsonElement id : picIds) {
			JsonObject pic = new JsonObject();
			pic.addProperty("id", id.getAsInt());
			pics.add(pic);
		}
		JsonObject spill = new JsonObject();
		spill.addProperty("id", ++spillSeq);
		spill.addProperty("area", area);
		spill.addProperty("title", title);
		spill.addProperty("content", content);
		spill.addProperty("publisher", publisher);
		spill.addProperty("updateTime", time);
		spill.add("pics", pics);
		spills.add(0, spill);
		return spill;
	}

	/** the area's reports, newest first, for a PagedResponse */
	private synchronized List<JsonObject> inArea(int area) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject spill : spills) {
			if (spill.get("area").getAsInt() == area) {
				found.add(spill);
			}
		}
		return found;
	}

	/** RoadConditionSpillUpload {area, title, content, publisher, picsIds} -> the stored report */
	private synchronized JsonObject post(JsonObject upload) {
		for (String field : new String[] { "area", "title", "content", "publisher" }) {
			if (!upload.has(field) || upload.get(field).getAsString().trim().isEmpty()) {
				throw new RestServer.RestError(20117, "输入参数为空: " + field);
			}
		}
		JsonArray picIds = upload.has("picsIds") ? upload.getAsJsonArray("picsIds") : new JsonArray();
		for (JsonElement id : picIds) {
			if (!pictures.containsKey(id.getAsInt())) {
				throw new RestServer.RestError(20105, "图片不存在: " + id);
			}
		}
		return add(upload.get("area").getAsInt(), upload.get("title").getAsString(), upload.get("content").getAsString(),
				upload.get("publisher").getAsString(), new SimpleDateFormat(BusRoutes.DATE_FORMAT).format(new Date()),
				picIds);
	}

	/** the picture is kept; Picture {id} */
	private synchronized JsonObject upload(byte[] image) {
		int id = pictures.size() + 1;
		pictures.put(id, image);
		JsonObject result = new JsonObject();
		result.addProperty("id", id);
		return result;
	}

	private synchronized byte[] picture(int id) {
		byte[] image = pictures.get(id);
		if (image == null) {
			throw new RestServer.RestError(20105, "图片不存在");
		}
		return image;
	}
}
