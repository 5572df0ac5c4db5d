/*
 * A list entry for moving to the previous page: it is labelled "<<", shows the page_prev drawable
 * and keeps the page number it was built with, which Page() returns.
 */
package com.zalmevo.thumbnailer.io.items;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.zalmevo.cr2thumbnailerdemo.R;

public class PagePrevItem extends FileItem  {
	
	protected int pageno;
	
	public PagePrevItem(Context cnt, String abspath, String root, int oldpage) {
		super(cnt, abspath, FileItemType.PagePrev, root);
		
		isDirectory = false;
		isRoot = false;
		pageno = 0;
	
		this.filenameonly = "<<";
		// pageno is zeroed first and then set to oldpage, so the stored page is always the
		// caller's value.
		this.pageno = oldpage;
		
	}
	
	@Override
	protected void LoadThumbnail() {
		thumbnail = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.page_prev);
	}
	

	public int Page() {
		return this.pageno;
	}
	
	
}
