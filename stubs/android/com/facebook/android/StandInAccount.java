/*
 * Stand-in for the outside Facebook Android SDK (not app code): the one Facebook account the
 * stand-in signs in with. Its id, e-mail, name and friends are Java system properties with
 * defaults; the replacement backend reads the same properties to map the token back.
 */
package com.facebook.android;

import java.util.Arrays;
import java.util.List;

class StandInAccount {

	static String id() {
		return System.getProperty("facebook.account.id", "100001");
	}

	static String email() {
		return System.getProperty("facebook.account.email", "fan@example.com");
	}

	static String name() {
		return System.getProperty("facebook.account.name", "Fan Example");
	}

	/**
	 * @return the ids of the account's friends
	 */
	static List<String> friends() {
		String friends = System.getProperty("facebook.account.friends", "100002,100003").trim();
		return friends.length() == 0 ? Arrays.<String>asList() : Arrays.asList(friends.split("\\s*,\\s*"));
	}

	/**
	 * @return the access token the account is signed in with
	 */
	static String accessToken() {
		return "fb-token-" + id();
	}
}
