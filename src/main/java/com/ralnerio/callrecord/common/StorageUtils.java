package com.ralnerio.callrecord.common;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Lists the storages mounted on the device. The primary external storage comes first and is
 * marked internal; every other volume found (SECONDARY_STORAGE, then removable file systems in
 * /proc/mounts) follows, marked not internal. A path is listed only once.
 */
public class StorageUtils {

	public static class StorageInfo {
		public final String path;
		public final boolean internal;

		public StorageInfo(String path, boolean internal) {
			this.path = path;
			this.internal = internal;
		}
	}

	public static List<StorageInfo> getStorageList() {
		List<StorageInfo> list = new ArrayList<StorageInfo>();
		List<String> paths = new ArrayList<String>();

		// 기본 저장소 (내장)
		File primary = Environment.getExternalStorageDirectory();
		if (primary != null) {
			String path = primary.getAbsolutePath();
			paths.add(path);
			list.add(new StorageInfo(path, true));
		}

		// 환경변수에 등록된 보조 저장소
		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary != null && secondary.length() > 0) {
			for (String path : secondary.split(File.pathSeparator)) {
				addStorage(list, paths, path);
			}
		}

		// /proc/mounts 에서 찾은 외장 저장소
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = reader.readLine()) != null) {
				StringTokenizer tokens = new StringTokenizer(line, " ");
				if (tokens.countTokens() < 3) continue;
				String device = tokens.nextToken();
				String mountPoint = tokens.nextToken();
				String fsType = tokens.nextToken();
				if (isExternalMount(device, mountPoint, fsType)) {
					addStorage(list, paths, mountPoint);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}

		return list;
	}

	/**
	 * A removable volume is a vfat/exfat/fuse/sdcardfs mount under /storage or /mnt, leaving out
	 * the system's own secure, asec and obb mounts.
	 */
	private static boolean isExternalMount(String device, String mountPoint, String fsType) {
		if (!(mountPoint.startsWith("/storage/") || mountPoint.startsWith("/mnt/"))) return false;
		if (mountPoint.contains("/secure") || mountPoint.contains("/asec")
				|| mountPoint.contains("/obb") || mountPoint.contains("/emulated")
				|| mountPoint.contains("/self") || mountPoint.contains("/runtime")) return false;
		return fsType.equals("vfat") || fsType.equals("exfat") || fsType.equals("fuse")
				|| fsType.equals("sdcardfs") || device.startsWith("/dev/block/vold");
	}

	private static void addStorage(List<StorageInfo> list, List<String> paths, String path) {
		if (path == null || path.trim().length() == 0) return;
		File dir = new File(path.trim());
		if (!dir.isDirectory()) return;
		String absolute = dir.getAbsolutePath();
		if (paths.contains(absolute)) return;
		paths.add(absolute);
		list.add(new StorageInfo(absolute, false));
	}
}
