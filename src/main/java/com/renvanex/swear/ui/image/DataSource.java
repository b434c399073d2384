/*
 * Loads media sets and their items into a MediaFeed, refreshes paths, provides a thumbnail cache
 * and shuts down.
 */
package com.renvanex.swear.ui.image;

public interface DataSource {
	public void loadMediaSets(MediaFeed feed);
	public void loadItemsForSet(MediaFeed feed, MediaSet set, int useTheseImages, int count);
	//获取缩略图
	public DiskCache getThumbnailCache();
	public void refresh(MediaFeed feed, String[] path);
	
	public String[] getDatabaseUris();
	
	public void shutdown();
}
