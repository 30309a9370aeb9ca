/*
 * Wraps one shared Gson instance that formats dates with DATE_FORMAT. toJson serializes; Gson by
 * default leaves null fields out. Both fromJson overloads turn a JsonParseException into a null
 * return, so callers must null-check instead of catching.
 */
package com.syvezo.common.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * JSON与对象互转；空字段不输出，解析失败返回null
 */
public class JsonUtil {

	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();

	public static String toJson(Object obj) {
		return gson.toJson(obj);
	}

	public static <T> T fromJson(String json, Class<T> classOfT) {
		try {
			return gson.fromJson(json, classOfT);
		} catch (JsonParseException e) {
			return null;
		}
	}

	/**
	 * Type overload for generic targets such as a List of some element type, which a Class object
	 * cannot describe because of erasure.
	 */
	public static <T> T fromJson(String json, Type typeOfT) {
		try {
			return gson.fromJson(json, typeOfT);
		} catch (JsonParseException e) {
			return null;
		}
	}
}
