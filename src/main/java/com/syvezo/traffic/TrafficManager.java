/*
 * Static helpers for the road-condition spill endpoints on the city's "bus" server: listing
 * reports page by page, posting a new report, uploading a picture, and building a picture URL.
 * Each address joins the server base with a path template and fills in the selected city code or
 * the logged-in user's id. WBHttpResponseHandler parses each reply into the given type and passes
 * it to an AsyncCallbackHandler with request code 0. A failure passes on only the response
 * content, not the throwable.
 */
package com.syvezo.traffic;

import com.google.gson.reflect.TypeToken;
import com.syvezo.common.net.http.WBHttpResponseHandler;
import com.syvezo.common.net.http.WBHttpRestClient;
import com.syvezo.common.net.http.model.PagedResponse;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.CityManager;
import com.syvezo.user.utils.UserManager;

import java.lang.reflect.Type;
import java.util.List;

public class TrafficManager {
	/**
	 * Placeholders, in order: city area code, offset, page size.
	 */
	public static String URL_QUERY_TRAFFIC_SPILL = "roadCondition/spill/%d/%d/%d";
	public static String URL_UPLOAD_TRAFFIC_SPILL = "roadCondition/spill";
	/**
	 * The placeholder takes the uploading user's id.
	 */
	public static String URL_UPLOAD_SPILL_PICTURE = "roadCondition/spill/uploadPic/%s";
	public static String URL_TRAFFIC_SPILL_PICTURE = "roadCondition/spill/getPic/%d";
	
	private static CityManager mCityMan = CityManager.getInstance();
	
	public static void queryTrafficSpill(int offset, int size, final AsyncCallbackHandler callback) {
		Integer areaCode = mCityMan.getSelectedCityCode();
		String url = String.format(WBHttpRestClient.getAbsoluteUrl(mCityMan.getServer("bus", 0), URL_QUERY_TRAFFIC_SPILL), areaCode, offset, size);
		// The anonymous TypeToken subclass keeps the generic argument at run time, so the reply
		// parses into PagedResponse<RoadConditionSpill> rather than a raw type.
		Type responseType = new TypeToken<PagedResponse<RoadConditionSpill>>() {
		}.getType();
		
		WBHttpRestClient.get(url, new WBHttpResponseHandler(responseType) {

			@Override
			public void onSuccess(Object result) {
				callback.onSuccess(0, result);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				callback.onFailure(0, content);
			}
		});
	}
	
	public static void uploadTrafficSpill(String title, String content, List<Integer> picIds, final AsyncCallbackHandler callback) {
		Integer areaCode = mCityMan.getSelectedCityCode();
		// Needs a logged-in user; the report's publisher and area come from the current session
		// and the selected city.
		String userId = UserManager.getInstance().getLoginUser().getId();
		RoadConditionSpillUpload upload = new RoadConditionSpillUpload();
		upload.setArea(areaCode);
		upload.setTitle(title);
		upload.setContent(content);
		upload.setPublisher(userId);
		upload.setPicsIds(picIds);
		String url = WBHttpRestClient.getAbsoluteUrl(mCityMan.getServer("bus", 0), URL_UPLOAD_TRAFFIC_SPILL);
		WBHttpRestClient.post(url, upload, new WBHttpResponseHandler(RoadConditionSpill.class) {

			@Override
			public void onSuccess(Object result) {
				callback.onSuccess(0, result);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				callback.onFailure(0, content);
			}
		});
	}
	
	public static void uploadTrafficSpillPicture(String path, final AsyncCallbackHandler callback) {
		String userId = UserManager.getInstance().getLoginUser().getId();
		String url = String.format(WBHttpRestClient.getAbsoluteUrl(mCityMan.getServer("bus", 0), URL_UPLOAD_SPILL_PICTURE), userId);
		// Sends the file found at path; on success the parsed result is a Picture.
		WBHttpRestClient.postBitmap(url, path, new WBHttpResponseHandler(Picture.class) {

			@Override
			public void onSuccess(Object result) {
				callback.onSuccess(0, result);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				callback.onFailure(0, content);
			}
		});
	}
	
	/**
	 * Builds the full address of the picture with this id, for an image loader or a picture
	 * viewer.
	 */
	public static String getTrafficSpillPictureUrl(int picId) {
		return String.format(WBHttpRestClient.getAbsoluteUrl(mCityMan.getServer("bus", 0), URL_TRAFFIC_SPILL_PICTURE), picId);
	}
}
