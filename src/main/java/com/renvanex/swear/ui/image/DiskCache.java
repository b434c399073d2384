package com.renvanex.swear.ui.image;

/**
 * The thumbnail cache a DataSource hands out. Only named as a return type.
 */
public class DiskCache {
}
