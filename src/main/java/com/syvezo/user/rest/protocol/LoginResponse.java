/*
 * The login result: the user's profile and an access key, both public.
 */
package com.syvezo.user.rest.protocol;

import com.syvezo.user.model.UserInfo;

public class LoginResponse {
	public UserInfo user;
	public String accessKey;
}
