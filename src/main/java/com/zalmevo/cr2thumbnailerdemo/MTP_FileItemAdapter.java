/*
 * Turns a LinkedHashMap of MTP file items, keyed by object ID string, into list rows for an
 * Android AdapterView. getCount and getItem walk the map's values in insertion order, so a row's
 * position is its item's place in that order. getView uses getItem to pick the item, fills its
 * name, date and info text, shows an icon or cached thumbnail for its type, and paints selected
 * rows red. The selection and removal methods change the map or the items' selected flags, then
 * notify the view to redraw. The constructor keeps the caller's map reference, so changes made
 * through either side show in both.
 */
package com.zalmevo.cr2thumbnailerdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmevo.thumbnailer.io.items.FileItemType;
import com.zalmevo.thumbnailer.io.items.MTP_ARWItem;
import com.zalmevo.thumbnailer.io.items.MTP_CR2Item;
import com.zalmevo.thumbnailer.io.items.MTP_FileItem;
import com.zalmevo.thumbnailer.io.items.MTP_GotoParentItem;
import com.zalmevo.thumbnailer.io.items.MTP_JPGItem;
import com.zalmevo.thumbnailer.io.items.MTP_NEFItem;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

public class MTP_FileItemAdapter extends BaseAdapter
{
	/**
	 * Picks the fileitem_s or fileitem layout, but only when a row view is first inflated;
	 * recycled views keep the layout they were built with.
	 */
	private boolean smallthumbs=false;
	private boolean showDate=false;
	private boolean showCaptureInfo=false;
	
	private final Context mContext;
	private final LayoutInflater inflater;
	
	/**
	 * Keys are object IDs as decimal strings (RemoveItem(int) builds them with String.valueOf),
	 * and iteration order is row order; the constructor replaces this empty map.
	 */
	private LinkedHashMap<String, MTP_FileItem> hash = new LinkedHashMap <String, MTP_FileItem>();
	protected List<MTP_FileItem> fileitemlist;
	
	
	public MTP_FileItemAdapter(Context context, LinkedHashMap <String, MTP_FileItem> hashes, boolean itemsize, boolean showDates, boolean showCaptureInfos)
	{
		mContext = context;
		smallthumbs = itemsize;
		showDate=showDates;
		showCaptureInfo=showCaptureInfos;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		hash=hashes;
	}

	/**
	 * Returns the live map, not a copy, so edits by the caller need a notify call before the list
	 * shows them.
	 */
	public LinkedHashMap <String, MTP_FileItem> GetItemHash()
	{
		return hash;
	}
	
	/**
	 * Returns the first go-to-parent entry in row order, or null when the map holds none.
	 */
	public MTP_GotoParentItem GetParentItem()
	{
		for (MTP_FileItem f1 : hash.values())
		{
			if (f1.GetType().equals(FileItemType.MTP_GOTOPARENT))
			{
				return (MTP_GotoParentItem)f1;
			}
		}
		
		return null;
	}
	
	/**
	 * Does not store f: it only checks whether an entry with the same ID key exists and, if so,
	 * invalidates the views so that entry is redrawn; it returns false and does nothing when the
	 * key is absent.
	 */
	public boolean SetItem(MTP_FileItem f)
	{
		boolean ret=false;
		MTP_FileItem f1=hash.get(f.GetObjectID_s());
		if (f1!=null)
		{
			ret=true;
			notifyDataSetInvalidated();
		}

		return ret;
	}
	
	/**
	 * Returns true and notifies listeners even when no entry had that ID.
	 */
	public boolean RemoveItem(MTP_FileItem f)
	{
		boolean ret=false;
		hash.remove(f.GetObjectID_s());
		ret=true;
		notifyDataSetChanged();

		return ret;
	}
	
	public boolean RemoveItem(int objid)
	{
		boolean ret=false;
		hash.remove(String.valueOf(objid));
		ret=true;
		notifyDataSetChanged();

		return ret;
	}
	
	public void ClearSelectedItems()
	{
		for (MTP_FileItem f1 : hash.values())
		{
			if (f1.GetSelected()) f1.SetSelected(false);
		}
		notifyDataSetInvalidated();
	}
	
	/**
	 * Flips selection only for CR2, JPG, ARW and NEF items whose GetAllowed is true; devices,
	 * storages, directories and the parent entry are left as they are.
	 */
	public void InvertSelectedItems()
	{
		for (MTP_FileItem f1 : hash.values())
		{
			if (f1.GetType().equals(FileItemType.MTP_CR2) ||
					f1.GetType().equals(FileItemType.MTP_JPG) ||
					f1.GetType().equals(FileItemType.MTP_ARW) ||
					f1.GetType().equals(FileItemType.MTP_NEF))
			{
				if (f1.GetAllowed()) f1.SetSelected(!f1.GetSelected());
			}
		}
		notifyDataSetInvalidated();
	}
	
	
	/**
	 * Compares numeric object IDs and returns the zero-based row index, or -1 when absent; each
	 * call scans the map.
	 */
	public int GetItemPos(MTP_FileItem f)
	{
		int ret=-1;
		int i=0;
		for (MTP_FileItem f1 : hash.values())
		{
			if (f.GetObjectID()==f1.GetObjectID())
			{
				ret=i;
				break;
			}
			else
				i++;
		}
		
		return ret;
	}
	
	@Override
	public int getCount() 
	{
		return hash.size();
	}

	/**
	 * Walks the values up to position, so each call costs time in proportion to position; an
	 * out-of-range position yields null.
	 */
	@Override
	public Object getItem(int position) 
	{
		MTP_FileItem ret=null;
		int i=0;
		
		for (MTP_FileItem f1 : hash.values())
		{
			if (i==position)
			{
				ret=f1;
				break;
			}
			else
				i++;
		}

		return ret;
	}

	/**
	 * The row index doubles as the ID, so IDs shift when earlier items are removed.
	 */
	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		LinearLayout lin = null;

		// Cached thumbnails are looked up in the app's external cache directory.
		String tmpPath= mContext.getExternalCacheDir().getAbsolutePath();
		
		
		// New rows wrap the inflated layout in a LinearLayout; a recycled convertView is cast back
		// to that wrapper.
		if (convertView == null)
		{
			//loading view
			lin= new LinearLayout(mContext);
			
			if (smallthumbs) inflater.inflate(R.layout.fileitem_s, lin);
			else inflater.inflate(R.layout.fileitem, lin);
		}
		else 
		{
			lin = (LinearLayout) convertView;
		}
		
		//set text
		TextView txtName = (TextView)lin.findViewById(R.id.txtFileItem_med_Name);
		// Colours and visibility are reset on every bind because a recycled view may still carry
		// red selection colours from an earlier item.
		txtName.setTextColor(Color.LTGRAY);
		
		
		TextView txtDate = (TextView)lin.findViewById(R.id.txtFileItem_med_Date);
		txtDate.setTextColor(Color.LTGRAY);
		if (showDate) txtDate.setVisibility(View.VISIBLE);
		else  txtDate.setVisibility(View.GONE);
		
		TextView txtInfo = (TextView)lin.findViewById(R.id.txtFileItem_med_Info);
		txtInfo.setTextColor(Color.LTGRAY);
		if (showCaptureInfo) txtInfo.setVisibility(View.VISIBLE);
		else txtInfo.setVisibility(View.GONE);

		//get image
		ImageView img = (ImageView) lin.findViewById(R.id.imgFileItem_med_Image);
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		img.setPadding(8, 8, 8, 8);
		img.setBackgroundColor(Color.TRANSPARENT);

		MTP_FileItem fItem = (MTP_FileItem) getItem(position);
		
		//process text
		boolean sel = false;
		String txtN = "";
		String txtD = "";
		// txtI is never assigned, so the info line shows empty text whenever it is visible.
		String txtI = "";
		
		// Device, storage and directory rows get only a name, the parent row gets "...", and
		// unlisted types leave all text empty.
		switch (fItem.GetType())
		{
			case MTP_DEVICE:
			case MTP_STORAGE:
			case MTP_DIRECTORY:
			{
				txtN=fItem.GetFilenameOnly();
				break;
			}
			case MTP_CR2:
			{
				txtN=fItem.GetFilenameOnly();
				txtD=fItem.GetCreationDate();
				sel=((MTP_CR2Item) fItem).GetSelected();
				break;
			}
			case MTP_JPG:
			{
				txtN=fItem.GetFilenameOnly();
				txtD=fItem.GetCreationDate();
				sel=((MTP_JPGItem) fItem).GetSelected();
				break;
			}
			case MTP_NEF:
			{
				txtN=fItem.GetFilenameOnly();
				txtD=fItem.GetCreationDate();
				sel=((MTP_NEFItem) fItem).GetSelected();
				break;
			}
			case MTP_ARW:
			{
				txtN=fItem.GetFilenameOnly();
				txtD=fItem.GetCreationDate();
				sel=((MTP_ARWItem) fItem).GetSelected();
				break;
			}
			case MTP_GOTOPARENT:{
				txtN = "...";
				break;
			}
			default:{

			}
		}
		
		if (sel)
		{
			if (txtName!=null) txtName.setTextColor(Color.RED);
			if (txtDate!=null) txtDate.setTextColor(Color.RED);
			if (txtInfo!=null) txtInfo.setTextColor(Color.RED);
			if (img!=null) img.setBackgroundColor(Color.RED);
		}
		
		if (txtName!=null) txtName.setText(txtN);
		if (txtDate!=null) txtDate.setText(txtD);
		if (txtInfo!=null) txtInfo.setText(txtI);

		if (img!=null)
		{
			switch (fItem.GetType())
			{
				case MTP_DEVICE:
				{
					img.setImageResource(R.drawable.camera);
					break;
				}
				case MTP_CR2:
				{
					// The thumbnail name is the lowercased file name with .cr2 replaced, so
					// IMG_0001.CR2 becomes img_0001.s.jp_; the unknown icon is shown when that
					// file is missing or the item is not allowed.
					File fbmp=new File(tmpPath + "/" + fItem.GetFilenameOnly().toLowerCase().replace(".cr2", ".s.jp_"));
					if (!fbmp.exists()||!fItem.GetAllowed())
					{
						img.setImageResource(R.drawable.unknown);
					}
					else
					{
						// Decodes on the calling thread on every bind; if decoding fails,
						// decodeFile returns null and the image is left empty.
						Bitmap bmp=BitmapFactory.decodeFile(fbmp.getAbsolutePath(), GetOptions());
						img.setImageBitmap(bmp);
					}
					break;
				}
				case MTP_JPG:
				{
					File fbmp=new File(tmpPath + "/" + fItem.GetFilenameOnly().toLowerCase().replace(".jpg", ".s.jp_"));
					if (!fbmp.exists()||!fItem.GetAllowed())
					{
						img.setImageResource(R.drawable.unknown);
					}
					else
					{
						Bitmap bmp=BitmapFactory.decodeFile(fbmp.getAbsolutePath(), GetOptions());
						img.setImageBitmap(bmp);
					}
					break;
				}
				case MTP_NEF:
				{
					File fbmp=new File(tmpPath + "/" + fItem.GetFilenameOnly().toLowerCase().replace(".nef", ".s.jp_"));
					if (!fbmp.exists()||!fItem.GetAllowed())
					{
						img.setImageResource(R.drawable.unknown);
					}
					else
					{
						Bitmap bmp=BitmapFactory.decodeFile(fbmp.getAbsolutePath(), GetOptions());
						img.setImageBitmap(bmp);
					}
					break;
				}
				case MTP_ARW:
				{
					File fbmp=new File(tmpPath + "/" + fItem.GetFilenameOnly().toLowerCase().replace(".arw", ".s.jp_"));
					if (!fbmp.exists()||!fItem.GetAllowed())
					{
						img.setImageResource(R.drawable.unknown);
					}
					else
					{
						Bitmap bmp=BitmapFactory.decodeFile(fbmp.getAbsolutePath(), GetOptions());
						img.setImageBitmap(bmp);
					}
					break;
				}
				case MTP_GOTOPARENT:{
					img.setImageResource(R.drawable.gotoparent);
					break;
				}
				// Reached by storage and directory rows and by any unlisted type, which all get
				// the folder icon.
				default:
				{
					img.setImageResource(R.drawable.folder2);
					break;
				}
			}
		}

		return lin;
	}
	
	/**
	 * Builds new options for each decode: full resolution (sample size 1), RGB_565 at two bytes
	 * per pixel instead of four, an 8 KB temporary buffer, and the purgeable and input-shareable
	 * flags.
	 */
	private static BitmapFactory.Options GetOptions()
	{
		BitmapFactory.Options bfOptions=new BitmapFactory.Options();
		bfOptions.inSampleSize = 1;
		bfOptions.inDither=false;
		bfOptions.inPurgeable=true;
		bfOptions.inInputShareable=true;
		bfOptions.inTempStorage=new byte[8 * 1024];
		bfOptions.inPreferredConfig=Config.RGB_565;
		return bfOptions;
	}
}
