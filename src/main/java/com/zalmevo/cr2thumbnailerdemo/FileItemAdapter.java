/*
 * Backs a list view of directory entries and raw image files. getView reuses a recycled row or
 * inflates the small or regular layout. It then fills that row with the name, the capture date, an
 * exposure summary and a thumbnail from the FileItem at that position. The helper methods find
 * entries by path or filename, ignoring case, and change the selection of CR2, ARW and NEF
 * entries, which they cast to ImageItem; each change asks the view to redraw. RemoveItem swaps in
 * a filtered copy, so a list obtained earlier from ItemList stops matching the adapter once it is
 * called.
 */
package com.zalmevo.cr2thumbnailerdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmevo.thumbnailer.io.items.DirectoryItem;
import com.zalmevo.thumbnailer.io.items.FileItem;
import com.zalmevo.thumbnailer.io.items.FileItemType;
import com.zalmevo.thumbnailer.io.items.GotoParentItem;
import com.zalmevo.thumbnailer.io.items.ImageItem;
import com.zalmevo.thumbnailer.io.items.RootItem;
import com.zalmevo.thumbnailer.raw.ImageInfo;
import com.zalmevo.thumbnailer.raw.Rational64;

import java.util.ArrayList;
import java.util.List;

public class FileItemAdapter extends BaseAdapter {

	private final Context mContext;
	private final LayoutInflater inflater;
	/**
	 * Decoded once in the constructor and shown for every entry whose thumbnail is null.
	 */
	private Bitmap bmpUnknown;
	/**
	 * Holds the caller's list reference, so the caller's later edits show up here until RemoveItem
	 * replaces it.
	 */
	protected List<FileItem> fileitemlist;
	private boolean smallthumbs = false;
	private boolean showDate = false;
	private boolean showCaptureInfo = false;

	public FileItemAdapter(Context context, List<FileItem> files, boolean itemsize, boolean showDates, boolean showCaptureInfos) {
		
		mContext = context;
		bmpUnknown = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.unknown);
		smallthumbs = itemsize;
		showDate = showDates;
		showCaptureInfo = showCaptureInfos;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		fileitemlist = files;
	}
	
	/**
	 * Returns the first GOTOPARENT entry, or null if the list has none.
	 */
	public GotoParentItem GetParentItem() {
		
		for (FileItem f : fileitemlist) {
			if (f.GetType().equals(FileItemType.GOTOPARENT))  {
				return (GotoParentItem) f;
			}
		}

		return null;
	}
	
	/**
	 * Stops at the first filename match even when that entry is not an image, and redraws only
	 * when the selection actually changes.
	 */
	public void SetItemMarked(String filename, boolean selected) {

		for (FileItem f : fileitemlist) {
			
			if (f.GetFilenameOnly().toLowerCase().equals(filename.toLowerCase())) {
				
				if (f.GetType().equals(FileItemType.CR2) || f.GetType().equals(FileItemType.ARW) || f.GetType().equals(FileItemType.NEF)) {

					ImageItem cr2 = (ImageItem) f;
					
					if (cr2.GetSelected() != selected) {
						cr2.SetSelected(selected);
						notifyDataSetInvalidated();
					}
				}

				break;
			}
		}
	}

	/**
	 * Stores nothing; it only reports whether an entry with the same path, ignoring case, exists
	 * and triggers a redraw if so.
	 */
	public boolean SetItem(FileItem f) {

		for (FileItem fi : fileitemlist) {
			if (fi.GetFilepath().toLowerCase().equals(f.GetFilepath().toLowerCase()))  {
				notifyDataSetInvalidated();
				return true;
			}
		}

		return false;
	}

	public boolean RemoveItem(FileItem f) {

		// Keeps every entry whose path differs, so all entries that share the path are dropped;
		// the result is always true.
		List<FileItem> fTemp = new ArrayList<FileItem>();;

		for (FileItem fi : fileitemlist) {
			if (!(fi.GetFilepath().toLowerCase().equals(f.GetFilepath().toLowerCase())))  {
				fTemp.add(fi);
			}
		}

		fileitemlist = fTemp;
		notifyDataSetChanged();
		return true;
	}

	
	/**
	 * Position of the first entry with the same path ignoring case, or -1 when none matches.
	 */
	public int GetItemPos(FileItem f) {

		for (int i = 0; i < fileitemlist.size(); i++) {
			FileItem fi = fileitemlist.get(i);
			if (fi.GetFilepath().toLowerCase().equals(f.GetFilepath().toLowerCase()))  {
				return i;
			}
		}

		return -1;
	}

	
	public List<FileItem> ItemList() {
		return fileitemlist;
	}

	
	/**
	 * Flips only image entries whose isRead() is true and returns those that became selected. For
	 * example, with three read images where the first is selected, the first is cleared and the
	 * other two are returned.
	 */
	public List<FileItem> InvertSelection() {
		
		List<FileItem> mlist = new ArrayList<FileItem>();
		
		for (FileItem f : fileitemlist) {
			if (f.GetType().equals(FileItemType.CR2) || f.GetType().equals(FileItemType.ARW) || f.GetType().equals(FileItemType.NEF)) {

				ImageItem cr2 = (ImageItem) f;
				
				if (cr2.isRead()) {
					if (cr2.GetSelected()) {
						cr2.SetSelected(false);
					} else {
						cr2.SetSelected(true);
						mlist.add(cr2);
					}
				}
			}
		}

		notifyDataSetInvalidated();
		return mlist;
	}
	
	@Override
	public int getCount() {

		return fileitemlist.size();
	}

	@Override
	public Object getItem(int position) {

		return fileitemlist.get(position);
	}

	@Override
	public long getItemId(int position) {

		// The id is the position itself, so ids shift after RemoveItem.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LinearLayout lin;
		// The layout is chosen only when a row is first created; recycled rows are reused as they
		// are, which works because smallthumbs is not changed after construction.
		if (convertView == null) {
			lin = new LinearLayout(mContext);

			if (smallthumbs) {
				inflater.inflate(R.layout.fileitem_s, lin);
			} else {
				inflater.inflate(R.layout.fileitem, lin);
			}
		} else {
			lin = (LinearLayout) convertView;
		}

		TextView txtName = (TextView) lin.findViewById(R.id.txtFileItem_med_Name);
		// Colors and visibility are reset on every bind because a recycled row may still be red
		// from a selected item.
		txtName.setTextColor(Color.LTGRAY);
		TextView txtDate = (TextView) lin.findViewById(R.id.txtFileItem_med_Date);
		txtDate.setTextColor(Color.LTGRAY);
		if (showDate) { txtDate.setVisibility(TextView.VISIBLE); } else { txtDate.setVisibility(TextView.GONE); }
		TextView txtInfo = (TextView) lin.findViewById(R.id.txtFileItem_med_Info);
		txtInfo.setTextColor(Color.LTGRAY);
		if (showCaptureInfo) { txtInfo.setVisibility(TextView.VISIBLE); } else { txtInfo.setVisibility(TextView.GONE); }
		ImageView img = (ImageView) lin.findViewById(R.id.imgFileItem_med_Image);
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		img.setPadding(8, 8, 8, 8);
		img.setBackgroundColor(Color.TRANSPARENT);

		String txtN = "";
		String txtD = "";
		String txtI = "";
		
		FileItem fItem = fileitemlist.get(position);
		
		switch (fItem.GetType()) {
		case ROOT:
			txtN = ((RootItem) fItem).GetFilenameOnly();
			break;
		case DIRECTORY:
			txtN = ((DirectoryItem) fItem).GetFilenameOnly();
			break;
		case GOTOPARENT:
			txtN = ((GotoParentItem) fItem).GetFilenameOnly();
			break;
		case CR2:
		case ARW:
		case NEF:
			txtN = ((ImageItem) fItem).GetFilenameOnly();

			ImageInfo iI = ((ImageItem) fItem).GetImageInfo();
			
			String dt = iI.CaptureDate;
			// "yyyy:MM:dd HH:mm:ss" is shown as "dd.MM.yyyy HH:mm:ss"
			if (dt.length() == 19) {
				// Characters 8–9 become the day, 5–6 the month, 0–3 the year and 11 onward the
				// time.
				txtD = dt.substring(8, 10) + "." + dt.substring(5, 7) + "." + dt.substring(0, 4) + " " + dt.substring(11);
				// The exposure summary is built only when the date has the expected 19 characters;
				// otherwise the info text stays empty.
				txtI = new Rational64(iI.ExposureTime_Deno, iI.ExposureTime_Num).GetRational_s1();
				txtI = txtI + " @ f/" + new Rational64(iI.FNumber_Deno, iI.FNumber_Num).GetRational_s2();
				txtI = txtI + ", ISO " + String.valueOf(iI.ISO);
			} else {
				txtD = dt;
			}

			// A selected image is marked by red text and a red background behind its thumbnail.
			if ((txtName != null) && ((ImageItem) fItem).GetSelected()) { txtName.setTextColor(Color.RED); }
			if ((txtDate != null) && ((ImageItem) fItem).GetSelected()) { txtDate.setTextColor(Color.RED); }
			if ((txtInfo != null) && ((ImageItem) fItem).GetSelected()) { txtInfo.setTextColor(Color.RED); }
			if ((img != null) && ((ImageItem) fItem).GetSelected()) { img.setBackgroundColor(Color.RED); }
			break;
		default:
			break;
		}
		
		if (txtName != null) {
			txtName.setText(txtN);
		}
		if (txtDate != null) {
			txtDate.setText(txtD);
		}
		if (txtInfo != null) {
			txtInfo.setText(txtI);
		}
		
		if (img != null) {
			// Falls back to the shared placeholder bitmap so a recycled row never keeps another
			// entry's thumbnail.
			if (fItem.GetThumbnail() != null) {
				img.setImageBitmap(fItem.GetThumbnail());
			} else {
				img.setImageBitmap(bmpUnknown);
			}
		}

		return lin;
	}

}
