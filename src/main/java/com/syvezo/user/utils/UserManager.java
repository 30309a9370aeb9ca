/*
 * Holds the logged-in user for the app and wraps the account REST calls: login, registration,
 * verify codes, profile and password changes, password recovery, portrait upload and taxi
 * passenger authorisation. Every call builds its URL with UserRestClient.getAbsoluteUrl and
 * reports back through an AsyncCallbackHandler with code 0. Login and registration store the user,
 * persist the credentials through PreferencesHelper, and set the session header that later calls
 * rely on. Calls that read mUser's id need an earlier successful login or registration.
 */
package com.syvezo.user.utils;

import android.text.TextUtils;

import com.syvezo.common.net.http.WBHttpResponseHandler;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.CityManager;
import com.syvezo.common.utils.PreferencesHelper;
import com.syvezo.common.utils.Utils;
import com.syvezo.user.model.PortraitInfo;
import com.syvezo.user.model.UserInfo;
import com.syvezo.user.rest.UserRestClient;
import com.syvezo.user.rest.protocol.ChangePasswdRequest;
import com.syvezo.user.rest.protocol.LoginRequest;
import com.syvezo.user.rest.protocol.LoginResponse;
import com.syvezo.user.rest.protocol.RegistRequest;

public class UserManager {
    private static UserManager mInstance = null;
    private boolean mIsLogin = false;
    private UserInfo mUser = null;
    private PreferencesHelper mPreferenceManager = PreferencesHelper.getInstance();
    private CityManager mCityMan = CityManager.getInstance();

    private UserManager() {}

    /**
     * Created on first call and shared after that.
     */
    public static UserManager getInstance() {
        if (mInstance == null)
            mInstance = new UserManager();
        return mInstance;
    }
    
    public String getUserServerAddr() {
        // With the SPECIAL config flag on (true is the fallback passed), the current city's server
        // is used; otherwise the fixed default host is used.
        return (Boolean) Utils.getStaticProperty("com.syvezo.AppConfig", "SPECIAL", true) ? mCityMan.getServer() : UserRestClient.DEFAULT_SERVER_IP;
    }

    public UserInfo getLoginUser() {
        return mUser;
    }

    public boolean isLogin() {
        return mIsLogin;
    }

    /**
     * Also persists the username and password and turns auto-login on if it was off. passwd is
     * stored as given, not taken from user.
     */
    private void setLoginUser(UserInfo user, String passwd) {
        mUser = user;
        mIsLogin = true;
        mPreferenceManager.updateUsername(mUser.getUserName());
        mPreferenceManager.updatePassword(passwd);
        if (!mPreferenceManager.isAutoLogin())
            mPreferenceManager.updateAutoLogin(true);
    }

    public void login(String username, final String password, final AsyncCallbackHandler callback) {
    	LoginRequest request = new LoginRequest(username, password, "b");
    	String url = UserRestClient.getAbsoluteUrl(getUserServerAddr(), UserUrls.LOGIN);
    	UserRestClient.post(url, request, new WBHttpResponseHandler(LoginResponse.class) {
			@Override
			public void onSuccess(Object result) {
				LoginResponse response = (LoginResponse) result;
				// The user is stored before the session id is set, and both happen before the
				// callback, so the callback sees a complete logged-in state.
				setLoginUser(response.user, password);
				UserRestClient.setSessionId(response.accessKey);
				callback.onSuccess(0, mUser);
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				// Only the server's response text is passed on; error is dropped and the code is
				// always 0.
				callback.onFailure(0, content);
			}
		});
    }

    public void regist(String username, final String password, String phone,
            final AsyncCallbackHandler callback) {
		RegistRequest request = new RegistRequest(username, password, "b");
		// An empty or null phone leaves the cellphone unset in the request.
		if (!TextUtils.isEmpty(phone)) {
			request.setCellphone(phone);
		}
		String url = UserRestClient.getAbsoluteUrl(getUserServerAddr(), UserUrls.REGIST);
		UserRestClient.post(url, request, new WBHttpResponseHandler(UserInfo.class) {
			@Override
			public void onSuccess(Object result) {
				setLoginUser((UserInfo) result, password);
				// The registration response itself becomes the logged-in user, and its access key
				// becomes the session id.
				UserRestClient.setSessionId(((UserInfo) result).getAccessKey());
				callback.onSuccess(0, mUser);
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				callback.onFailure(0, content);
			}
		});
    }

    public void generateVerifyCode(String phone, final AsyncCallbackHandler callback) {
		// Only the phone number is sent, and the server result is passed through unchanged.
		VerifyInfo info = new VerifyInfo();
		info.cellphone = phone;
		String url = UserRestClient.getAbsoluteUrl(getUserServerAddr(),
				UserUrls.GENERATE_VERIFY_CODE);
		UserRestClient.post(url, info, new WBHttpResponseHandler(VerifyInfo.class) {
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
     * 验证验证码
     *
     * @param phone
     * @param verifyCode
     * @param callback
     */
    public void checkVerifyCode(String phone, String verifyCode, final AsyncCallbackHandler callback) {
		VerifyInfo info = new VerifyInfo();
		info.cellphone = phone;
		info.registerCode = verifyCode;
		String url = UserRestClient.getAbsoluteUrl(getUserServerAddr(),
				UserUrls.VALIDATE_VERIFY_CODE);
		UserRestClient.post(url, info, new WBHttpResponseHandler(VerifyInfo.class) {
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
     * 更新用户信息
     *
     * @param info
     * @param callback
     */
    public void modifyUserInfo(UserInfo info, final AsyncCallbackHandler callback) {
		String url = UserRestClient.getAbsoluteUrl(getUserServerAddr(), UserUrls.MODIFY_USER_INFO);
		UserRestClient.put(url, info, new WBHttpResponseHandler(UserInfo.class) {
			@Override
			public void onSuccess(Object result) {
				// The copy the server returns replaces the local user, not the info that was sent.
				mUser = (UserInfo) result;
				callback.onSuccess(0, result);
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				callback.onFailure(0, content);
			}
		});
    }

    /**
     * 修改用户密码
     *
     * @param newPasswd
     * @param callback
     */
    public void changePassword(final String newPasswd, final AsyncCallbackHandler callback) {
		// Reads mUser, so it needs a logged-in user. It uses the same path and PUT as
		// modifyUserInfo, and the stored password changes only after the server accepts the
		// request.
		ChangePasswdRequest request = new ChangePasswdRequest(mUser.getId(), newPasswd);
		String url = UserRestClient.getAbsoluteUrl(getUserServerAddr(), UserUrls.MODIFY_USER_INFO);
		UserRestClient.put(url, request, new WBHttpResponseHandler(UserInfo.class) {
			@Override
			public void onSuccess(Object result) {
				mUser = (UserInfo) result;
				mPreferenceManager.updatePassword(newPasswd);
				callback.onSuccess(0, result);
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				callback.onFailure(0, content);
			}
		});
    }

    /**
     * 通过电子邮件找回密码
     *
     * @param email
     * @param callback
     */
    public void recoverPasswordByEmail(String email, final AsyncCallbackHandler callback) {
		String url = UserRestClient.getAbsoluteUrl(getUserServerAddr(),
				UserUrls.RECOVER_PASSWORD_EMAIL);
		String requestUrl = String.format(url, email);
		UserRestClient.get(requestUrl, new WBHttpResponseHandler(String.class) {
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
     * 通过手机找回密码
     *
     * @param phone
     * @param callback
     */
    public void recoverPasswordByPhone(String phone, final AsyncCallbackHandler callback) {
		String url = UserRestClient.getAbsoluteUrl(getUserServerAddr(),
				UserUrls.RECOVER_PASSWORD_PHONE);
		String requestUrl = String.format(url, phone);
		UserRestClient.get(requestUrl, new WBHttpResponseHandler(String.class) {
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
     * 上传头像
     *
     * @param path
     * @param callback
     */
    public void uploadPortrait(String path, final AsyncCallbackHandler callback) {
		String url = UserRestClient.getAbsoluteUrl(getUserServerAddr(), UserUrls.UPLOAD_PORTRAIT);
		// The user's id fills the path; for example, id 7 gives ".../portraits/7". On success,
		// only mUser's portrait id changes.
		String requestUrl = String.format(url, mUser.getId());
		UserRestClient.postFile(requestUrl, path, new WBHttpResponseHandler(PortraitInfo.class) {
			@Override
			public void onSuccess(Object result) {
				PortraitInfo info = (PortraitInfo) result;
				mUser.setPortrait(info.getId());
				callback.onSuccess(0, result);
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				callback.onFailure(0, content);
			}
		});
    }

    public String getPortraitUrl() {
        return getPortraitUrl(getUserServerAddr(), mUser.getPortrait());
    }

    /**
     * Static so a portrait URL can be built for any server and id without a logged-in user; it
     * uses the same path pattern as the upload.
     */
    public static String getPortraitUrl(String serverIp, String id) {
		String url = UserRestClient.getAbsoluteUrl(serverIp,
				UserUrls.GET_PORTRAIT);
		return String.format(url, id);
    }

    /**
     * 登出
     */
    public void logout() {
        // Acts only when logged in. It clears the user and auto-login but leaves the stored
        // username, password and client headers as they are.
        if (isLogin()) {
            mIsLogin = false;
            mUser = null;
            mPreferenceManager.updateAutoLogin(false);
        }
    }

    public void authTaxiUser(String phoneNum, final AsyncCallbackHandler callback) {
		UserInfo user = new UserInfo();
		user.setId(mUser.getId());
		user.setCellphone(phoneNum);
		// Goes to the city's taxi server over HTTP instead of the user server, and sends only the
		// id and the new phone number.
		String server = mCityMan.getServer("taxi", UserRestClient.SERVER_HTTP);
		String url = UserRestClient.getAbsoluteUrl(server, UserUrls.AUTH_TAXI_USER);
		UserRestClient.post(url, user, new WBHttpResponseHandler(UserInfo.class) {
			@Override
			public void onSuccess(Object result) {
				UserInfo info = (UserInfo) result;
				// Only cellphone and auth are copied into mUser; other fields of the reply are not
				// used.
				mUser.setCellphone(info.getCellphone());
				mUser.setAuth(info.getAuth());
				callback.onSuccess(0, result);
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				callback.onFailure(0, content);
			}
		});
    }
}
