// Stand-in for Intercom's registration of a known user.
package io.intercom.android.sdk.identity;

public class Registration {

	public String userId;

	public Registration withUserId(String userId) {
		this.userId = userId;
		return this;
	}
}
