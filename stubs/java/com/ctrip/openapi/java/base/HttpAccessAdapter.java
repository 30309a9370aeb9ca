/*
 * Stand-in for the Ctrip OpenAPI Java SDK's HttpAccessAdapter (not the real SDK): builds the OTA_FlightSearch
 * request from ConfigData, with its signature, and posts it inside a SOAP envelope, answering the text of the
 * reply's RequestResult ("" when the post fails).
 */
package com.ctrip.openapi.java.base;

import com.ctrip.openapi.java.utils.ConfigData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class HttpAccessAdapter {

	/** one-way search request for the day (yyyy-MM-dd) between two city codes */
	public static String createRequestXml(String departCity, String arriveCity, String date) {
		String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
		String signature = md5(timeStamp + ConfigData.AllianceId + md5(ConfigData.SecretKey) + ConfigData.SId
				+ ConfigData.RequestType);
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Request><Header AllianceID=\"" + ConfigData.AllianceId
				+ "\" SID=\"" + ConfigData.SId + "\" TimeStamp=\"" + timeStamp + "\" Signature=\"" + signature
				+ "\" RequestType=\"" + ConfigData.RequestType + "\"/><FlightSearchRequest><SearchType>S</SearchType>"
				+ "<Routes><FlightRoute><DepartCity>" + departCity + "</DepartCity><ArriveCity>" + arriveCity
				+ "</ArriveCity><DepartDate>" + date + "</DepartDate></FlightRoute></Routes></FlightSearchRequest></Request>";
	}

	/** posts the request as the SOAP parameter paraName and answers the unescaped RequestResult */
	public String SendRequestToUrl(String requestXml, String url, String paraName) {
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
				+ " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><Request xmlns=\"http://ctrip.com/\"><"
				+ paraName + ">" + requestXml.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</"
				+ paraName + "></Request></soap:Body></soap:Envelope>";
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setRequestProperty("SOAPAction", "http://ctrip.com/Request");
			OutputStream out = conn.getOutputStream();
			out.write(envelope.getBytes("UTF-8"));
			out.close();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;) {
				buf.write(b, 0, n);
			}
			in.close();
			String reply = buf.toString("UTF-8");
			int start = reply.indexOf("<RequestResult>"), end = reply.indexOf("</RequestResult>");
			if (start < 0 || end < start) {
				return "";
			}
			return reply.substring(start + "<RequestResult>".length(), end).replace("&lt;", "<").replace("&gt;", ">")
					.replace("&quot;", "\"").replace("&amp;", "&");
		} catch (Exception e) {
			return "";
		}
	}

	private static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
