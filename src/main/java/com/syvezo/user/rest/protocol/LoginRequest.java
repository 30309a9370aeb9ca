/*
 * A login body with username, password and user type, fixed at construction and never read back
 * here.
 */
package com.syvezo.user.rest.protocol;

public class LoginRequest {
	private String username;
	private String password;
	private String userType;

	public LoginRequest(String username, String password, String userType) {
		this.username = username;
		this.password = password;
		this.userType = userType;
	}
}
