// Replacement server for the app's backend, which can't be had.
package com.renvanex.swear.server;

/** One server method: computes the "data" of the answer from the call, or fails with a code and a message. */
public interface Api {
	Object call(Call c) throws Fail;
}
