package com.baidu.mapapi.search;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;

/**
 * Not part of the Baidu SDK: the small POI data set of the Xiangtan region that the stand-ins
 * for MKSearch and LocationClient answer from. It is read once from /stubdata/poi.json
 * (stubs/data/poi.json), a list of {uid, name, address, province, city, tag, lat, lng} in BD-09
 * degrees.
 */
public class StubPoiData {

	/** One entry of poi.json. */
	public static class Entry {
		public String uid;
		public String name;
		public String address;
		public String province;
		public String city;
		public String tag;
		public double lat;
		public double lng;

		/** "雨湖区基建营路12号" gives district "雨湖区", street "基建营路", number "12号". */
		String[] addressParts() {
			Matcher m = ADDRESS.matcher(address == null ? "" : address);
			m.matches();
			return new String[] { m.group(1) == null ? "" : m.group(1), m.group(2), m.group(3) };
		}
	}

	private static final Pattern ADDRESS = Pattern.compile("^(.+?[区县])?([^0-9]*)(.*)$");
	private static List<Entry> sEntries;

	public static synchronized List<Entry> entries() {
		if (sEntries == null) {
			try (Reader r = new InputStreamReader(StubPoiData.class.getResourceAsStream("/stubdata/poi.json"), "UTF-8")) {
				sEntries = Collections.unmodifiableList(Arrays.asList(new Gson().fromJson(r, Entry[].class)));
			} catch (Exception e) {
				throw new IllegalStateException("cannot read /stubdata/poi.json", e);
			}
		}
		return sEntries;
	}

	/** Great-circle distance in metres. */
	public static double distance(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** "湘潭" and "湘潭市" name the same city; a null or empty city matches every entry. */
	static boolean inCity(Entry e, String city) {
		if (city == null || city.length() == 0) {
			return true;
		}
		String a = e.city.endsWith("市") ? e.city.substring(0, e.city.length() - 1) : e.city;
		String b = city.endsWith("市") ? city.substring(0, city.length() - 1) : city;
		return a.equals(b);
	}

	static boolean matches(Entry e, String key) {
		return key != null && key.length() > 0
				&& (e.name.contains(key) || (e.address != null && e.address.contains(key)) || (e.tag != null && e.tag.contains(key)));
	}

	/** Entries sorted by distance from the point, nearest first. */
	public static List<Entry> byDistance(final double lat, final double lng) {
		List<Entry> list = new ArrayList<Entry>(entries());
		Collections.sort(list, new Comparator<Entry>() {
			@Override
			public int compare(Entry a, Entry b) {
				return Double.compare(distance(lat, lng, a.lat, a.lng), distance(lat, lng, b.lat, b.lng));
			}
		});
		return list;
	}

	public static Entry nearest(double lat, double lng) {
		return byDistance(lat, lng).get(0);
	}
}
