/*
 * Subclasses decide in pass whether a MediaItem is accepted.
 */
package com.renvanex.swear.ui.image;

public abstract class MediaFilter {

	public abstract boolean pass(MediaItem item);

}
