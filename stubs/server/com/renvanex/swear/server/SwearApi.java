// Part of the replacement server for the app's backend, which can't be had.
package com.renvanex.swear.server;

public class SwearApi {

	public static void register(java.util.Map<String, Api> m) {
	}
}
