/*
 * Holder for one site's bind, share and expiry values filled by setValue; both getters return the
 * stored fields whatever site is passed.
 */
package com.renvanex.swear.comm;

public class SnsInfo {

	public String site;
	public int is_bind;
	public int is_share;
	public int expired;

	public void setValue(String site, int is_bind, int is_share, int expired) {
		this.site = site;
		this.is_bind = is_bind;
		this.is_share = is_share;
		this.expired = expired;
	}

	public int getIsBind(String site) {
		return is_bind;
	}

	public int getIsShared(String site) {
		return is_share;
	}
}
