/*
 * Holds a user's profile. A caller can fill any field except user name and access key; those two
 * have getters only and are never set by this class's own methods.
 */
package com.syvezo.user.model;

/**
 * 用户信息。所有字段都是可空的包装类型，部分修改时只发送设置过的字段。
 */
public class UserInfo {
	private String id;
	private String userName;
	private String email;
	private String cellphone;
	private String nickname;
	private String name;
	private Boolean isMale;
	private Integer city;
	private String portrait;
	private Integer auth;
	private String accessKey;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCellphone() {
		return cellphone;
	}

	public void setCellphone(String cellphone) {
		this.cellphone = cellphone;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the boxed value, so assigning it to a boolean throws NullPointerException when it is
	 * unset.
	 */
	public Boolean isMale() {
		return isMale;
	}

	public void setIsMale(Boolean isMale) {
		this.isMale = isMale;
	}

	public Integer getCity() {
		return city;
	}

	public void setCity(Integer city) {
		this.city = city;
	}

	public String getPortrait() {
		return portrait;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}

	public Integer getAuth() {
		return auth;
	}

	public void setAuth(Integer auth) {
		this.auth = auth;
	}

	public String getAccessKey() {
		return accessKey;
	}
}
