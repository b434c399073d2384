package com.renvanex.swear.ui.image;

/**
 * The media a DataSource loads into: its sets and their items. Only named as a parameter type.
 */
public class MediaFeed {
}
