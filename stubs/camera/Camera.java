/*
 * Stand-in camera (a device, not rebuilt): a folder on this machine plays a camera plugged in over
 * USB. Each sub-folder of it is one storage, whose files and folders are the camera's objects.
 * The system property "camera.folder" names the folder; with none set, no camera is attached.
 * Used by the Robolectric shadows CameraUsbManager and CameraMtpDevice.
 */
package camera;

import android.hardware.usb.UsbDevice;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Camera {
	public static final String PROPERTY = "camera.folder";
	public static final String MODEL = "Stand-in camera";
	static final int FIRST_STORAGE = 0x00010001;

	private static final Map<String, Integer> handles = new HashMap<String, Integer>();
	private static final Map<Integer, File> objects = new HashMap<Integer, File>();
	private static UsbDevice device;

	private Camera() {
	}

	/** The camera's folder, or null when none is attached. */
	static File folder() {
		String f = System.getProperty(PROPERTY);
		return f == null || f.isEmpty() ? null : new File(f);
	}

	static synchronized UsbDevice device() {
		if (device == null) {
			device = Shadow.newInstanceOf(UsbDevice.class);
			ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
			ReflectionHelpers.setField(device, "mProductName", MODEL);
		}
		return device;
	}

	/** The storages: the camera folder's sub-folders, sorted by name. */
	static List<File> storages() {
		List<File> l = new ArrayList<File>();
		File f = folder();
		File[] subs = f == null ? null : f.listFiles(File::isDirectory);
		if (subs != null) {
			Arrays.sort(subs);
			l.addAll(Arrays.asList(subs));
		}
		return l;
	}

	static File storage(int id) {
		List<File> s = storages();
		int i = id - FIRST_STORAGE;
		return i >= 0 && i < s.size() ? s.get(i) : null;
	}

	/** The same handle for the same object while the program runs. */
	static synchronized int handle(File f) {
		String key = f.getAbsolutePath();
		Integer h = handles.get(key);
		if (h == null) {
			h = handles.size() + 1;
			handles.put(key, h);
		}
		objects.put(h, f);
		return h;
	}

	static synchronized File object(int handle) {
		File f = objects.get(handle);
		return f != null && f.exists() ? f : null;
	}
}
