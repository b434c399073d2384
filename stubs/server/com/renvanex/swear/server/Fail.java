// Replacement server for the app's backend, which can't be had.
package com.renvanex.swear.server;

/** A refused call: answered as {"code": code, "data": message}. */
public class Fail extends Exception {
	private static final long serialVersionUID = 1L;
	public final int code;

	public Fail(int code, String msg) {
		super(msg);
		this.code = code;
	}
}
