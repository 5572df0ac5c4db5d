/*
 * A list entry for a storage root, marked with isRoot and using its own path as rootpath. Its icon
 * depends on the RootType: LoadThumbnail picks a drawable for it, and both the constructor and
 * SetRootType call LoadThumbnail so the icon follows every type change.
 */
package com.zalmevo.thumbnailer.io.items;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.zalmevo.cr2thumbnailerdemo.R;
import com.zalmevo.thumbnailer.io.RootType;

public class RootItem extends FileItem  {
	
	protected RootType roottype;

	public RootItem(Context cnt, String abspath, RootType rt) {
		super(cnt, abspath, FileItemType.ROOT, abspath);
		
		roottype = RootType.FOLDER;
		isRoot = true;
		
		roottype = rt;
		rootpath = abspath;
		// Called after roottype is set, so the icon matches the type passed in rather than the
		// FOLDER default.
		LoadThumbnail();
	
	}
	
	public void SetRootType(RootType rt) {
		roottype = rt;
		LoadThumbnail();
	}
	
	@Override
	protected void LoadThumbnail() {

		// A null type gets the unknown icon; a non-null type that no case matches leaves the
		// previous thumbnail in place.
		if (roottype == null) {
			thumbnail = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.unknown);
		}
		else {
			switch (roottype) {
				case INTERNAL_SD:
					thumbnail = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.memory);					
					break;
					
				case EXTERNAL_SD:
					thumbnail = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sd);
					break;
					
				case USB_STORAGE:
					thumbnail = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.usb);
					break;

				case FOLDER:
					thumbnail = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.folder2);
					break;
			}
		}
	}
	
}
