/*
 * Loads flight reference data from bundled XML resources and queries flights over HTTP. The four
 * loaders share one pattern: step the pull parser to each record's start tag, then read child tags
 * until that record's end tag, collecting text into a FlightCity or a code-to-name map. A parse
 * exception is printed and whatever was collected so far is returned, and the parser is closed in
 * finally. queryFlightInfo builds and sends the request on a background thread, then parses the
 * XML reply on the main thread and hands a list of FlightInfo to the callback.
 */
package com.syvezo.flight;

import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.ctrip.openapi.java.base.HttpAccessAdapter;
import com.syvezo.common.WaybookApp;
import com.syvezo.common.utils.AsyncCallbackHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;
import org.xmlpull.v1.XmlPullParser;

public class FlightManager {

	public static List<FlightCity> getCityList() {
		List<FlightCity> cityList = new ArrayList<FlightCity>();
		XmlResourceParser xmlParser = WaybookApp.getInstance().getResources()
				.getXml(R.xml.city);
		try {
			int eventType = xmlParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (xmlParser.getName().equals("CityDetail")) {
						FlightCity city = new FlightCity();
						// Step past the CityDetail start tag before the inner loop; after the loop
						// ends on the matching end tag, the outer loop's next() moves past it.
						eventType = xmlParser.next();
						while (!(eventType == XmlPullParser.END_TAG && xmlParser
								.getName().equals("CityDetail"))) {
							if (eventType == XmlPullParser.START_TAG) {
								if (xmlParser.getName().equals("CityCode")) {
									// nextText returns the element text and leaves the parser on
									// that element's end tag, which the following next() skips.
									city.setId(xmlParser.nextText());
								}
								if (xmlParser.getName().equals("CityName")) {
									city.setName(xmlParser.nextText());
								}
								if (xmlParser.getName().equals("CityEName")) {
									city.setPinyin(xmlParser.nextText());
								}
								if (xmlParser.getName().equals("Airport")) {
									city.setAirport(xmlParser.nextText());
								}
							}
							eventType = xmlParser.next();
						}
						// Records without a CityCode are dropped, so every returned city has a
						// non-empty id.
						if (!TextUtils.isEmpty(city.getId()))
							cityList.add(city);
					}
					break;
				default:
					break;
				}
				eventType = xmlParser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			xmlParser.close();
		}
		return cityList;
	}

	public static HashMap<String, String> getAirportList() {
		HashMap<String, String> airportList = new HashMap<String, String>();
		XmlResourceParser xmlParser = WaybookApp.getInstance().getResources()
				.getXml(R.xml.airport);
		try {
			int eventType = xmlParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (xmlParser.getName().equals("AirportInfoEntity")) {
						// Starting from empty strings means a missing child gives an empty value
						// rather than null; a record without AirPort is stored under the empty
						// key.
						String airportCode = "";
						String airportName = "";
						eventType = xmlParser.next();

						while (!(eventType == XmlPullParser.END_TAG && xmlParser
								.getName().equals("AirportInfoEntity"))) {
							if (eventType == XmlPullParser.START_TAG) {
								if (xmlParser.getName().equals("AirPort")) {
									airportCode += xmlParser.nextText();
								}
								if (xmlParser.getName().equals("AirPortName")) {
									airportName += xmlParser.nextText();
								}
								// The city name is put in front whatever its position among the
								// children: CityName X with AirPortName Y gives XY in either
								// order.
								if (xmlParser.getName().equals("CityName")) {
									airportName = xmlParser.nextText()
											+ airportName;
								}
							}
							eventType = xmlParser.next();
						}
						// A repeated airport code keeps the name from its last record, since put
						// replaces the earlier value.
						airportList.put(airportCode, airportName);
					}
					break;
				default:
					break;
				}
				eventType = xmlParser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			xmlParser.close();
		}
		return airportList;
	}

	public static HashMap<String, String> getCraftInfoList() {
		HashMap<String, String> craftList = new HashMap<String, String>();
		XmlResourceParser xmlParser = WaybookApp.getInstance().getResources()
				.getXml(R.xml.plane);
		try {
			int eventType = xmlParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (xmlParser.getName().equals("CraftInfoEntity")) {
						String craftTypeCode = "";
						String craftTypeValue = "";
						eventType = xmlParser.next();

						while (!(eventType == XmlPullParser.END_TAG && xmlParser
								.getName().equals("CraftInfoEntity"))) {
							if (eventType == XmlPullParser.START_TAG) {
								if (xmlParser.getName().equals("CraftType")) {
									craftTypeCode += xmlParser.nextText();
								}
								if (xmlParser.getName().equals("CTName")) {
									craftTypeValue += xmlParser.nextText();
								}
							}
							eventType = xmlParser.next();
						}
						// Maps the CraftType code to the CTName text; as with airports, a repeated
						// code keeps the last value.
						craftList.put(craftTypeCode, craftTypeValue);
					}
					break;
				default:
					break;
				}
				eventType = xmlParser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			xmlParser.close();
		}
		return craftList;
	}

	public static HashMap<String, String> getAirlineInfoList() {
		HashMap<String, String> airlineList = new HashMap<String, String>();
		XmlResourceParser xmlParser = WaybookApp.getInstance().getResources()
				.getXml(R.xml.airline);
		try {
			int eventType = xmlParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (xmlParser.getName().equals("AirlineInfoEntity")) {
						String airlineCode = "";
						String airlineName = "";
						eventType = xmlParser.next();

						while (!(eventType == XmlPullParser.END_TAG && xmlParser
								.getName().equals("AirlineInfoEntity"))) {
							if (eventType == XmlPullParser.START_TAG) {
								if (xmlParser.getName().equals("AirLine")) {
									airlineCode += xmlParser.nextText();
								}
								if (xmlParser.getName().equals("ShortName")) {
									airlineName += xmlParser.nextText();
								}
							}
							eventType = xmlParser.next();
						}
						// Maps the AirLine code to its ShortName; a repeated code keeps the last
						// value.
						airlineList.put(airlineCode, airlineName);
					}
					break;
				default:
					break;
				}
				eventType = xmlParser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			xmlParser.close();
		}
		return airlineList;
	}

	/**
	 * 查询航班信息
	 * 
	 * @param orgCity
	 *            出发城市代码
	 * @param destCity
	 *            目的城市代码
	 * @param date
	 *            出发日期
	 * @param callback
	 *            返回符合的航班列表
	 */
	public static void queryFlightInfo(String orgCity, String destCity,
			String date, final AsyncCallbackHandler callback) {
		AsyncTask<String, Integer, String> searchTask = new AsyncTask<String, Integer, String>() {
			@Override
			protected String doInBackground(String... params) {
				// params arrive in the order given to execute: origin code, destination code,
				// date.
				String requestXml = HttpAccessAdapter.createRequestXml(
						params[0], params[1], params[2]);
				String sendUrl = com.syvezo.AppConfig.FLIGHT_URL, paramName = "requestXML";
				return new HttpAccessAdapter()
						.SendRequestToUrl(requestXml, sendUrl, paramName);
			}

			@Override
			protected void onPostExecute(String response) {
				// Success is found by looking for any element whose ResultCode attribute equals
				// Success; if none exists, the callback gets onFailure and no flights are read.
				Document xmlDoc = Jsoup.parse(response, "", Parser.xmlParser());

				// 判断是否请求成功
				Elements result = xmlDoc.getElementsByAttributeValue(
						"ResultCode", "Success");
				if (result == null || result.size() < 1) {
					callback.onFailure(0, "request fail");
					return;
				}

				// TakeOffTime and ArriveTime must hold a date, a literal T, then hours, minutes
				// and seconds, or parse throws.
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss");// 解析时间字符串为日期对象
				List<FlightInfo> flightInfos = new ArrayList<FlightInfo>();
				Elements items = xmlDoc.getElementsByTag("DomesticFlightData");
				// Each DomesticFlightData element becomes one FlightInfo. A missing tag makes
				// get(0) throw and a bad time makes parse throw; in either case only that flight
				// is skipped, so onSuccess can receive an empty list.
				for (Element item : items) {
					try {
						FlightInfo info = new FlightInfo();
						info.setAirlineCode(item.getElementsByTag("AirlineCode")
								.get(0).text());
						info.setFlightNo(item.getElementsByTag("Flight").get(0)
								.text());
						info.setDepPortCode(item.getElementsByTag("DPortCode")
								.get(0).text());
						info.setArrPortCode(item.getElementsByTag("APortCode")
								.get(0).text());
						info.setDepTime(formatter.parse(item
								.getElementsByTag("TakeOffTime").get(0).text()));
						info.setArrTime(formatter.parse(item
								.getElementsByTag("ArriveTime").get(0).text()));
						info.setPlaneType(item.getElementsByTag("CraftType")
								.get(0).text());
						info.setLowestDiscount(item.getElementsByTag("Rate")
								.get(0).text());
						info.setLowestPrice(item.getElementsByTag("Price")
								.get(0).text());
						info.setYqTax(item.getElementsByTag("AdultOilFee")
								.get(0).text());
						info.setStopNumbers(item.getElementsByTag("StopTimes")
								.get(0).text());
						flightInfos.add(info);
					} catch (Exception e) {}
				}
				callback.onSuccess(0, flightInfos);
			}
		};
		// execute starts the task and this method returns at once; results reach the callback
		// later from onPostExecute.
		searchTask.execute(orgCity, destCity, date);
	}

}
