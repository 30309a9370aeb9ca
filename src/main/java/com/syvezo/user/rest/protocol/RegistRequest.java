/*
 * A registration body. The phone number is set apart from construction, so it stays null unless
 * setCellphone is called.
 */
package com.syvezo.user.rest.protocol;

public class RegistRequest {
	private String username;
	private String password;
	private String userType;
	private String cellphone;

	public RegistRequest(String username, String password, String userType) {
		this.username = username;
		this.password = password;
		this.userType = userType;
	}

	public void setCellphone(String cellphone) {
		this.cellphone = cellphone;
	}
}
