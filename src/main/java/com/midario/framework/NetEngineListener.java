/*
 * Callback through which a request's action and result map reach the caller.
 */
package com.midario.framework;

import java.util.Hashtable;

/**
 * 网络请求的回调：action为请求的动作，resp为HttpEngine返回的结果(respCode、respErrMsg、respHeaders、respData)
 */
public interface NetEngineListener {
	boolean netResponse(String action, Hashtable<String, Object> resp);
}
