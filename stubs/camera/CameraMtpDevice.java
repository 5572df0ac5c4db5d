/*
 * Stand-in camera (a device, not rebuilt): the MTP side of the stand-in camera. Its objects are
 * the files and folders of the camera folder's storages, read and changed for real. Registered as
 * a Robolectric shadow in robolectric.properties.
 */
package camera;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.media.ExifInterface;
import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpDeviceInfo;
import android.mtp.MtpObjectInfo;
import android.mtp.MtpStorageInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(MtpDevice.class)
public class CameraMtpDevice {
	private boolean open;

	/**
	 * The device passed in is ignored in this stub, while MtpDevice keeps it and answers device
	 * queries from it.
	 */
	@Implementation
	protected void __constructor__(UsbDevice device) {
	}

	@Implementation
	protected boolean open(UsbDeviceConnection connection) {
		open = connection != null && Camera.folder() != null;
		return open;
	}

	@Implementation
	protected void close() {
		open = false;
	}

	@Implementation
	protected MtpDeviceInfo getDeviceInfo() {
		if (!open) return null;
		// Only the model is filled in; manufacturer, serial number and version keep their
		// defaults, whereas MtpDevice takes them from the camera.
		MtpDeviceInfo info = ReflectionHelpers.callConstructor(MtpDeviceInfo.class);
		ReflectionHelpers.setField(info, "mModel", Camera.MODEL);
		return info;
	}

	@Implementation
	protected int[] getStorageIds() {
		if (!open) return null;
		int[] ids = new int[Camera.storages().size()];
		for (int i = 0; i < ids.length; i++) ids[i] = Camera.FIRST_STORAGE + i;
		return ids;
	}

	@Implementation
	protected MtpStorageInfo getStorageInfo(int storageId) {
		File s = open ? Camera.storage(storageId) : null;
		if (s == null) return null;
		MtpStorageInfo info = ReflectionHelpers.callConstructor(MtpStorageInfo.class);
		ReflectionHelpers.setField(info, "mStorageId", storageId);
		ReflectionHelpers.setField(info, "mMaxCapacity", s.getTotalSpace());
		ReflectionHelpers.setField(info, "mFreeSpace", s.getUsableSpace());
		ReflectionHelpers.setField(info, "mDescription", s.getName());
		ReflectionHelpers.setField(info, "mVolumeIdentifier", s.getName());
		return info;
	}

	/** Every object of the storage, at any depth (format and parent 0 ask for all). */
	@Implementation
	protected int[] getObjectHandles(int storageId, int format, int objectHandle) {
		// Format and parent are ignored in this stub, so any values return every object of the
		// storage, unlike MtpDevice, which filters by them.
		File s = open ? Camera.storage(storageId) : null;
		if (s == null) return null;
		List<Integer> l = new ArrayList<Integer>();
		collect(s, l);
		int[] r = new int[l.size()];
		for (int i = 0; i < r.length; i++) r[i] = l.get(i);
		return r;
	}

	private static void collect(File dir, List<Integer> into) {
		File[] files = dir.listFiles();
		if (files == null) return;
		Arrays.sort(files);
		for (File f : files) {
			into.add(Camera.handle(f));
			if (f.isDirectory()) collect(f, into);
		}
	}

	@Implementation
	protected MtpObjectInfo getObjectInfo(int objectHandle) {
		File f = open ? Camera.object(objectHandle) : null;
		if (f == null) return null;
		int storage = 0;
		File top = f;
		while (top.getParentFile() != null && !top.getParentFile().equals(Camera.folder())) top = top.getParentFile();
		storage = Camera.FIRST_STORAGE + Camera.storages().indexOf(top);
		File parent = f.getParentFile();
		MtpObjectInfo.Builder b = new MtpObjectInfo.Builder().setObjectHandle(objectHandle).setName(f.getName())
				.setStorageId(storage).setParent(parent.equals(Camera.storage(storage)) ? 0 : Camera.handle(parent))
				.setDateCreated(f.lastModified()).setDateModified(f.lastModified());
		if (f.isDirectory()) {
			b.setFormat(MtpConstants.FORMAT_ASSOCIATION).setAssociationType(MtpConstants.ASSOCIATION_TYPE_GENERIC_FOLDER);
		} else {
			b.setFormat(MtpConstants.FORMAT_UNDEFINED).setCompressedSize(f.length());
		}
		return b.build();
	}

	/** The image's embedded thumbnail, as a camera gives it. */
	@Implementation
	protected byte[] getThumbnail(int objectHandle) {
		File f = open ? Camera.object(objectHandle) : null;
		if (f == null || f.isDirectory()) return null;
		try {
			return new ExifInterface(f.getPath()).getThumbnail();
		} catch (IOException e) {
			return null;
		}
	}

	@Implementation
	protected boolean importFile(int objectHandle, String destPath) {
		File f = open ? Camera.object(objectHandle) : null;
		if (f == null) return false;
		try {
			Files.copy(f.toPath(), new File(destPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Implementation
	protected boolean deleteObject(int objectHandle) {
		File f = open ? Camera.object(objectHandle) : null;
		return f != null && f.delete();
	}
}
