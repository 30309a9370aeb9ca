/*
 * Turns a text HTTP response into a typed result by parsing the body as a BaseRestResponse that
 * wraps the caller's type. It then calls one of two hooks meant to be overridden,
 * onSuccess(Object) or onFailure(Throwable, String). Several cases all end in onFailure, so
 * callers handle one failure path: a non-zero status code, a missing status, a body that is not
 * the envelope, an exception while parsing, or a transport error.
 */
package com.syvezo.common.net.http;

import android.text.TextUtils;

import com.syvezo.common.net.ErrorCode;
import com.syvezo.common.net.http.model.BaseRestResponse;
import com.syvezo.common.net.http.model.RestReturnStatus;
import com.syvezo.common.utils.JsonUtil;
import com.loopj.android.http.TextHttpResponseHandler;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;
import org.json.JSONException;

public class WBHttpResponseHandler extends TextHttpResponseHandler {


    private static final String errorString = "网络请求失败";

    private Type mType;

    public WBHttpResponseHandler(Type typeOfResult) {
        // Wrapping makes JsonUtil parse, for example, TokenResponse.class as
        // BaseRestResponse<TokenResponse>, so getResult() yields a TokenResponse.
        mType = new RestResponseParameterizedType(typeOfResult);
    }



    /**
     * Both hooks do nothing here and are for subclasses to override. An exception thrown from
     * onSuccess(Object) is caught in the method below and passed to onFailure.
     */
    public void onSuccess(Object result){

    }

    //请求失败
    public void onFailure(Throwable throwable, String responseString) {

    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {

        try {
            Object obj = JsonUtil.fromJson(responseString, mType);
            if (obj instanceof BaseRestResponse) {
                BaseRestResponse ret = (BaseRestResponse) obj;
                if(ret.getStatus() == null) {
                    String errmsg = "status is null";
                    onFailure(new JSONException(errmsg), errmsg);
                    return ;
                }

                RestReturnStatus status = ret.getStatus();
                // Only code 0 counts as success. Otherwise the message from the body is used, or
                // ErrorCode's text when that message is empty, and the code travels in the
                // HttpResponseException.
                if(status.getCode() != 0) {
                    String errorMsg = status.getMessage();
                    if(TextUtils.isEmpty(errorMsg)) {
                        errorMsg = ErrorCode.getErrorMessage(status.getCode());
                    }
                    onFailure(new HttpResponseException(status.getCode(),errorMsg), errorMsg);
                } else {
                    onSuccess(ret.getResult());
                }

            } else {
                // responseString is null on this path.
                onFailure(new Throwable("JSON parse Response exception"), null);
            }
        } catch (Exception e) {
            onFailure(e,e.getMessage());
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        // The HTTP status code and body are dropped; the hook gets only the throwable and the
        // fixed message.
        onFailure(throwable, errorString);
    }

    static class RestResponseParameterizedType implements ParameterizedType {

        private Type type;

        private RestResponseParameterizedType(Type type) {
            this.type = type;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[]{type};
        }

        @Override
        public Type getOwnerType() {
            return null;
        }

        @Override
        public Type getRawType() {
            // The owner is null and the single type argument is the wrapped type, which describes
            // BaseRestResponse<T> to the JSON parser.
            return BaseRestResponse.class;
        }
    }
}
