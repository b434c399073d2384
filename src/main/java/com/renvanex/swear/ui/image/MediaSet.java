package com.renvanex.swear.ui.image;

/**
 * A group of media items (an album) in a MediaFeed. Only named as a parameter type.
 */
public class MediaSet {
}
