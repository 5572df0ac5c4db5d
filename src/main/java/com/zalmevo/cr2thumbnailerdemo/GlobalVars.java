/*
 * Keeps the app-wide USB/MTP connection to a camera and turns what the camera reports into item
 * objects and cache files. Read_USBDevices asks for permission on each attached device, then
 * SetDevice opens one and stores it in mtp, which the Read_, Delete_ and path methods read and
 * which CloseConnection closes before ending the process. Storage and object listings come back as
 * insertion-ordered maps keyed by the storage or object id as a string, built through
 * Make_MTP_FileItem. RAW files and thumbnails are copied into the external cache directory under
 * names derived from the camera file name, and actlist holds one map that callers set and read
 * back.
 */
package com.zalmevo.cr2thumbnailerdemo;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpDeviceInfo;
import android.mtp.MtpObjectInfo;
import android.mtp.MtpStorageInfo;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.zalmevo.thumbnailer.io.RootType;
import com.zalmevo.thumbnailer.io.items.MTP_ARWItem;
import com.zalmevo.thumbnailer.io.items.MTP_CR2Item;
import com.zalmevo.thumbnailer.io.items.MTP_DeviceItem;
import com.zalmevo.thumbnailer.io.items.MTP_DirectoryItem;
import com.zalmevo.thumbnailer.io.items.MTP_FileItem;
import com.zalmevo.thumbnailer.io.items.MTP_JPGItem;
import com.zalmevo.thumbnailer.io.items.MTP_NEFItem;
import com.zalmevo.thumbnailer.io.items.MTP_StorageItem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;

@TargetApi(12)
public class GlobalVars extends Application {
	/**
	 * Action string carried by the permission PendingIntent; a receiver has to filter on this same
	 * string to see the grant result.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private PendingIntent mPermissionIntent;
	private UsbDevice device;
	private UsbDeviceConnection conn;
	private UsbManager manager;
	/**
	 * The MTP device used by every read, delete and path method; it stays null until SetDevice
	 * gets a non-null connection and constructs it.
	 */
	protected MtpDevice mtp;	 	  
	/**
	 * Map stored by SetActiveList and handed back unchanged by GetActiveList.
	 */
	private LinkedHashMap<String, MTP_FileItem> actlist;
	
	
	/**
	 * Uses the application context, so every caller gets the same default preference file.
	 */
	public SharedPreferences GetPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	}
	
	/**
	 * Requests permission for every attached USB device; the answer is not returned here but
	 * arrives later as an ACTION_USB_PERMISSION broadcast, and manager stays cached for SetDevice.
	 */
	public void Read_USBDevices() {
		mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);		
        manager = (UsbManager)getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();        
		for (UsbDevice device : deviceList.values()) {
			manager.requestPermission(device, mPermissionIntent);
		}		
	}
		
		/**
		 * A null dev only clears device; when openDevice returns null, mtp keeps whatever value it
		 * had before.
		 */
		public void SetDevice(UsbDevice dev) {
			device=dev;
			if (device!=null) {
				// manager is still null when Read_USBDevices was never called, so it is fetched
				// here.
				if (manager==null) manager = (UsbManager)getSystemService(Context.USB_SERVICE);	
				conn =  manager.openDevice(device);
				if (conn!=null) {
					try {
					mtp = new MtpDevice(device);
					// open returns false when no MTP session can be started on the connection, and
					// the user only sees a short toast.
					if (!mtp.open(conn)) {
						Toast.makeText(this,"Couldn't connect to camera !",Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
					
					}
				}
			}
		}
		
		/**
		 * Closes the MTP session if one exists and then ends the whole process through
		 * System.exit, so nothing runs after this call.
		 */
		public void CloseConnection() {
			if (mtp!=null) mtp.close();
		    System.exit(0);
		}
		
		/**
		 * Unlike the Read_ methods this has no null check, so SetDevice must have created mtp
		 * first.
		 */
		public MtpDeviceInfo GetDeviceInfo() {
			return mtp.getDeviceInfo();
		}
		
	/**
	 * Wraps the camera model name as the root item; null with no device or when reading device
	 * info throws.
	 */
	public MTP_DeviceItem Read_MTPRoot() {
		try {
			if (mtp!=null) {
				MtpDeviceInfo mtpInfo = mtp.getDeviceInfo();
				return new MTP_DeviceItem (this,mtpInfo.getModel(),RootType.MTP) ;
			}	
		} catch (Exception e) {
		}
		return null;
	}	
	
	/**
	 * Gives capacity, free space and a display name for one storage, using the numeric id as the
	 * name when the description is empty, so storage 3 without a description is named 3.
	 */
	public MTPStorage Read_MTPStorageInfo(int stoid) {
		try {
			if (mtp!=null) {
			MtpDeviceInfo mtpInfo = mtp.getDeviceInfo();
			MtpStorageInfo stInfo = mtp.getStorageInfo(stoid);
			String name=stInfo.getDescription();
			if (name.length()==0) name=String.valueOf(stInfo.getStorageId());
			return new MTPStorage(stInfo.getMaxCapacity(),stInfo.getFreeSpace(),name,mtpInfo.getModel());
			}
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * The name falls back from description to volume identifier to numeric id. An exception stops
	 * the loop and returns the storages collected so far, and with no device the map is empty.
	 */
	public LinkedHashMap<String, MTP_FileItem> Read_MTP_Storages() {
		LinkedHashMap<String, MTP_FileItem> hMap = new LinkedHashMap<String, MTP_FileItem>();		
		try {
			if (mtp!=null) {
				int[] storageIds = mtp.getStorageIds();				
				if (storageIds !=null)
				{
					for(int storageId : storageIds) 
			        {	
						MtpStorageInfo stInfo = mtp.getStorageInfo(storageId);
						String desc=stInfo.getDescription();
						if (desc.length()==0) desc=stInfo.getVolumeIdentifier();
						if (desc.length()==0) desc=String.valueOf(stInfo.getStorageId());
						MTP_StorageItem r = new MTP_StorageItem (this,desc,storageId);
						hMap.put(String.valueOf(r.GetStorageID()), r);						
			        } 
				}
			}
		}
	     catch (Exception e) {
		}
		return hMap;
	}
	
	
	/**
	 * Passes 0 as both format and parent arguments; objects with null info or that
	 * Make_MTP_FileItem rejects are left out, and an exception returns what was collected so far.
	 */
	public LinkedHashMap<String, MTP_FileItem> Read_MTP_AllObjectsFromStorage (int storid) {
		LinkedHashMap<String, MTP_FileItem> hAllMTPItems = new LinkedHashMap<String,MTP_FileItem>();
		try {
			if (mtp!=null) {
				int[] objectHandles =mtp.getObjectHandles(storid, 0, 0);
				if (objectHandles !=null) {
					for (int objectHandle : objectHandles) {		        
				        MtpObjectInfo mtpObjectInfo = mtp.getObjectInfo(objectHandle);
				        if (mtpObjectInfo!=null)
				        {
					          MTP_FileItem dir = Make_MTP_FileItem ( mtpObjectInfo);					          
					          if (dir!=null) { 
					        	  // A repeated id string overwrites its earlier value but keeps
					        	  // the first insertion position in the LinkedHashMap.
					        	  hAllMTPItems.put(dir.GetObjectID_s(), dir);
					        	  }
				          }
				      } 
				}   
			}
		} catch (Exception e) {
		}    
		return hAllMTPItems;      
    }
	
		
	/**
	 * Null when no device is set, when the camera returns no info for objid, or when the call
	 * throws.
	 */
	public MtpObjectInfo Read_MTP_ObjectInfo(int objid) {
		try {
			if (mtp!=null) {
				return mtp.getObjectInfo(objid);
				
			}	
		} catch (Exception e) {
		}
		return null;
	}
		
	/**
	 * Folders are found by association type, files by lowercased name suffix tested in the order
	 * .cr2, .nef, .arw, .jpg, so IMG_1.JPG becomes an MTP_JPGItem. Any other file, or null input,
	 * gives null, and only file items get a size.
	 */
	public MTP_FileItem Make_MTP_FileItem(MtpObjectInfo mtpObjectInfo) {
		        if (mtpObjectInfo!=null) {
		        	if (mtpObjectInfo.getAssociationType()== MtpConstants.ASSOCIATION_TYPE_GENERIC_FOLDER)
		      	  	{	          
		        		MTP_DirectoryItem item= new MTP_DirectoryItem(this,mtpObjectInfo.getName(),mtpObjectInfo.getStorageId(),mtpObjectInfo.getObjectHandle(),mtpObjectInfo.getParent());	
				        item.SetCreationDate(mtpObjectInfo.getDateCreated());	            		      
		        		return item;  		      
		        	}
		        	else {
		        		
		        		if (mtpObjectInfo.getName().toLowerCase().endsWith(".cr2")) {
		        			MTP_CR2Item item= new MTP_CR2Item(this,mtpObjectInfo.getName(),mtpObjectInfo.getStorageId(),mtpObjectInfo.getObjectHandle(),mtpObjectInfo.getParent());
			        		item.SetCreationDate(mtpObjectInfo.getDateCreated());
			        		item.SetFilesize(mtpObjectInfo.getCompressedSize());
				        	return item;
			        	}
		        		if (mtpObjectInfo.getName().toLowerCase().endsWith(".nef")) {
		        			MTP_NEFItem item= new MTP_NEFItem(this,mtpObjectInfo.getName(),mtpObjectInfo.getStorageId(),mtpObjectInfo.getObjectHandle(),mtpObjectInfo.getParent());
			        		item.SetCreationDate(mtpObjectInfo.getDateCreated());
			        		item.SetFilesize(mtpObjectInfo.getCompressedSize());
				        	return item;
			        	}
		        		if (mtpObjectInfo.getName().toLowerCase().endsWith(".arw")) {
		        			MTP_ARWItem item= new MTP_ARWItem (this,mtpObjectInfo.getName(),mtpObjectInfo.getStorageId(),mtpObjectInfo.getObjectHandle(),mtpObjectInfo.getParent());
			        		item.SetCreationDate(mtpObjectInfo.getDateCreated());
			        		item.SetFilesize(mtpObjectInfo.getCompressedSize());
				        	return item;
			        	}
		        		if (mtpObjectInfo.getName().toLowerCase().endsWith(".jpg")) {
		        			MTP_JPGItem item= new MTP_JPGItem (this,mtpObjectInfo.getName(),mtpObjectInfo.getStorageId(),mtpObjectInfo.getObjectHandle(),mtpObjectInfo.getParent());
			        		item.SetCreationDate(mtpObjectInfo.getDateCreated());
			        		item.SetFilesize(mtpObjectInfo.getCompressedSize());
				        	return item;
			        	}
		        	}
		        }
		         return null;
	}
		
	/**
	 * Null for a missing object and for an unsupported file type alike.
	 */
	public MTP_FileItem Read_MTP_FileItem(int objid) {
		return Make_MTP_FileItem(Read_MTP_ObjectInfo(objid));
	}	
	
		
		public String Read_MTP_ParentPath(int storid,int objid) 
		{
			return Read_MTP_Path(storid,objid,false);
		}
		
		public String Read_MTP_FullPath(int storid,int objid) 
		{
			return Read_MTP_Path(storid,objid,true);
		}
		
		/**
		 * Walks from objid up through parent handles, prefixing each name and a slash, then adds
		 * the storage name and the device model once parent 0 is reached. For IMG.CR2 in 100CANON
		 * in DCIM on storage Card of model M, the full path is M/Card/DCIM/100CANON/IMG.CR2/ and
		 * the parent path is M/Card/DCIM/100CANON/.
		 */
		public String Read_MTP_Path(int storid,int objid,boolean ownname) {					
			String sRet ="";			
			int pa_objid;
			int curr_objid=objid;
			int curr_storid=storid;				
			// A storage id of -1 stands for the device itself, so only the model and a slash are
			// returned.
			if (curr_storid==-1) {
				MtpDeviceInfo mtpInfo = mtp.getDeviceInfo();
				sRet = mtpInfo.getModel()+"/"+sRet;
			}
			else {
			try {	
				if (mtp!=null) {					
					// The loop ends only by setting curr_storid to -1, either once the root is
					// reached or when object info is missing, and in the latter case only the
					// names gathered so far are returned.
					while ((curr_storid!=-1) || (curr_objid!=0))
					{
						if (curr_objid==0) {
							// When objid is itself 0 and ownname is false, the storage name counts
							// as the object's own name and is skipped.
							if (ownname || (curr_objid!=objid)) {	
								MtpStorageInfo stInfo = mtp.getStorageInfo(storid);	
								if (stInfo!=null) {									
									if (stInfo.getDescription().length()>0) sRet = stInfo.getDescription()+"/"+sRet;
									else
									{
										if (stInfo.getVolumeIdentifier().length()>0) sRet = stInfo.getVolumeIdentifier()+"/"+sRet;
										else sRet = String.valueOf(stInfo.getStorageId())+"/"+sRet;
									}
								}
							}
							MtpDeviceInfo mtpInfo = mtp.getDeviceInfo();
							sRet = mtpInfo.getModel()+"/"+sRet;
							curr_storid = -1;
						}
						else 
						{	
							MtpObjectInfo mtpObjectInfo = mtp.getObjectInfo(curr_objid);
							if (mtpObjectInfo!=null) {
								if (ownname || (curr_objid!=objid)) sRet=mtpObjectInfo.getName()+"/"+sRet;
								pa_objid=mtpObjectInfo.getParent();
								curr_objid=pa_objid;
							}
							else 
							{
								curr_objid=0;
								curr_storid=-1;
							}
						}
					
					}
				}   
			}
			catch (Exception e) {
			}    
		}
		return sRet;
		}
		
		/**
		 * Returns the cache path holding the object's bytes; a cached file whose length equals the
		 * object's compressed size, for example 25,000,000 bytes on both sides, is reused without
		 * a transfer. Null with no device, when the import fails, or on an exception.
		 */
		public String Read_MTP_RAW (int objid, String name) {
			MtpDevice mtp = this.mtp;
			try {
				if (mtp!=null) {
					MtpObjectInfo mi = this.mtp.getObjectInfo(objid);							
					String s = GetRAWToCachePath(name);
					long si1 =mi.getCompressedSize();
					File f = new File(s);													
					if (f.exists())
					{
						long si2 = f.length();
						if (si2 == si1)
						{
							return s;
						}
					}
									
					boolean imported = this.mtp.importFile(objid, s);
					System.gc();
					return imported ? s : null;
				}
				
			} catch (Exception e) {
			}
			return null;
		}
		
		
		/**
		 * Downloads the camera's embedded thumbnail on every call, even when ExistThumbToCache is
		 * already true, and writes the bytes unchanged to the thumbnail cache path; null when the
		 * camera returns no thumbnail or anything throws.
		 */
		public String Read_MTP_Thumbnail(int objid, String name) { 
			MtpDevice mtp = this.mtp;
			try {
				if (mtp!=null) {
							byte[] b = this.mtp.getThumbnail(objid);
							if (b==null) return null;
							String s = GetThumbToCachePath(name);							
							try (FileOutputStream file=new FileOutputStream(s)) {
								file.write(b);
							}
						  	return s;					
					
				}
				
			} catch (Exception e) {
			}
			return null;
		}
		
		/**
		 * Deletes by object handle alone and returns the camera's answer; false with no device or
		 * on an exception.
		 */
		public boolean Delete_MTP_Object(int storid,int objid) {
			try {	
				if (mtp!=null) {
					return mtp.deleteObject(objid);
				}   
			}
			catch (Exception e) {
			}    
			return false;
		}
				
		/**
		 * Keeps the name exactly, so IMG_1.CR2 lands at the cache dir followed by /IMG_1.CR2.
		 */
		public String GetRAWToCachePath (String name){
			String tmpPath=getExternalCacheDir().getAbsolutePath();
			return tmpPath+"/"+name;
		}
		
		/**
		 * Lowercases the name and swaps any of the four photo suffixes for .s.jp_, so IMG_1.CR2
		 * and IMG_1.cr2 both map to img_1.s.jp_ in the cache dir.
		 */
		public String GetThumbToCachePath(String name) {
			String tmpPath=getExternalCacheDir().getAbsolutePath();
			return (tmpPath+"/"+name.toLowerCase().replace(".cr2", ".s.jp_")).replace(".nef", ".s.jp_").replace(".arw", ".s.jp_").replace(".jpg", ".s.jp_");
		}
	
		/**
		 * Checks existence only, so a file written by either Read_MTP_Thumbnail or
		 * WriteThumbToCache counts.
		 */
		public boolean ExistThumbToCache(String name) {
			File f= new File(GetThumbToCachePath(name));
			return f.exists();
			}
		
		/**
		 * Saves bmp as PNG at quality 100 under the same .s.jp_ name as the camera thumbnail, so
		 * one write replaces the other.
		 */
		public void WriteThumbToCache(Bitmap bmp,String name) {
			String fullPath =  GetThumbToCachePath(name);
			try (BufferedOutputStream wr = new BufferedOutputStream(new FileOutputStream(fullPath))) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, wr);
			wr.flush();
			} catch (Exception e)
			{
				new File(fullPath).delete(); // a partial file would pass ExistThumbToCache
			}
		}
		
		public void SetActiveList(LinkedHashMap<String, MTP_FileItem> val){
			actlist=val;
		}
		
		/**
		 * Returns the stored map itself, so a caller's changes are seen by every later reader.
		 */
		public LinkedHashMap<String, MTP_FileItem> GetActiveList(){
			return actlist;
		}
}
