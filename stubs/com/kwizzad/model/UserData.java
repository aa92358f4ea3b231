// Stand-in for Kwizzad's user data: the user id sent with ad requests.
package com.kwizzad.model;

public class UserData {

	public String userId;

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
