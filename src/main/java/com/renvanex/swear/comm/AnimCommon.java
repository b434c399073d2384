package com.renvanex.swear.comm;

/**
 * Transition a child screen asks for; the activity group hosting it applies it with
 * overridePendingTransition(in, out), since a child cannot apply its own.
 */
public class AnimCommon {

	public static int in;
	public static int out;

	public static void set(int enterAnim, int exitAnim) {
		in = enterAnim;
		out = exitAnim;
	}
}
