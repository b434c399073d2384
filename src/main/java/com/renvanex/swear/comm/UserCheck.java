/*
 * Extends UserItem with a status string, two int positions and a check flag, adding no behaviour.
 */
package com.renvanex.swear.comm;

public class UserCheck extends UserItem {
	public String statue;
	public int positionA;
	public int positionB;
	public boolean isCheckFlag;
}
