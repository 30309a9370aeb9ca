package com.syvezo.common.utils;

/**
 * 异步回调处理接口，
 */
public interface AsyncCallbackHandler {

	/**
	 * 成功回调
	 * @param eventType 事件类型
	 * @param object 结果数据
	 */
	void onSuccess(int eventType, Object object);

	/**
	 * 失败回调
	 * @param errorCode 错误代码
	 * @param content 错误信息
	 */
	void onFailure(int errorCode, String content);

}
