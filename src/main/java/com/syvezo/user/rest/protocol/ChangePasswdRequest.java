/*
 * A body holding just a user id and a new password, both fixed at construction.
 */
package com.syvezo.user.rest.protocol;

/**
 * 修改密码：PUT users，带用户id和新密码
 */
public class ChangePasswdRequest {
	private String id;
	private String password;

	public ChangePasswdRequest(String userId, String newPassword) {
		this.id = userId;
		this.password = newPassword;
	}
}
