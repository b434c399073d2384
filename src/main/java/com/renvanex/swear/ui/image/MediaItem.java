package com.renvanex.swear.ui.image;

/**
 * One picture of a MediaSet, as a MediaFilter sees it. Only named as a parameter type.
 */
public class MediaItem {
}
