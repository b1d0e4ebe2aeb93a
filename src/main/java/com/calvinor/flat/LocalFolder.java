/*
 * Turns folder choices, Uris and storage volume names into canonical java.io.File directories, so
 * game content can be handled by direct file access rather than through a content provider.
 * hasAccess checks for broad storage permission, and the destination overloads build the srceng
 * folder under primary external storage. resolve and path turn a Uri into a directory. path splits
 * a document id into a volume and a relative path, then hands the volume to volume(). volume()
 * tries system volume records, fixed mount locations and /proc/mounts, then probes the roots from
 * volumes(), and fails with a diagnostic message. getVolumeDirectory and matchesVolume are the
 * helpers both lookups share; no state is kept between calls.
 */
package com.calvinor.flat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class LocalFolder {
	public LocalFolder() { }

	/**
	 * On Android 11 (R) and later only all-files access counts; earlier releases check the legacy
	 * WRITE_EXTERNAL_STORAGE grant. Nothing is requested here, only reported.
	 */
	public static boolean hasAccess(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			return Environment.isExternalStorageManager();
		return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
			== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Builds <external storage>/srceng/<install folder> without creating it. When
	 * GameFolder.installFolder returns null, the srceng root itself is returned.
	 */
	public static File destination(GameContentProfile profile) throws IOException {
		var root = new File(Environment.getExternalStorageDirectory(), "srceng");
		var game = GameFolder.installFolder(profile);
		return (game != null ? new File(root, game) : root).getCanonicalFile();
	}

	/**
	 * Unlike the profile overload, this one calls Storage.mkdir on the srceng directory and then
	 * GameMedia.hide before returning it; the context argument is not read.
	 */
	public static File destination(Context context) throws IOException {
		var dir = new File(Environment.getExternalStorageDirectory(), "srceng").getCanonicalFile();
		Storage.mkdir(dir);
		// The name is checked after canonicalization, so if srceng is a symlink to a differently
		// named directory, hide is skipped.
		if (dir.getName().equals("srceng"))
			GameMedia.hide(dir);
		return dir;
	}

	/**
	 * Accepts only tree Uris from the external storage documents provider on the primary volume;
	 * any other source throws with a user-facing message instead of falling back.
	 */
	public static File resolve(Context context, Uri uri) throws IOException {
		if (!"content".equals(uri.getScheme()) ||
		    !"com.android.externalstorage.documents".equals(uri.getAuthority()) ||
		    !DocumentsContract.isTreeUri(uri))
			throw new IOException("选择内部存储下的文件夹。云盘和其他文件提供程序无法执行直接移动。");
		var id = DocumentsContract.getTreeDocumentId(uri);
		if (!id.startsWith("primary:"))
			throw new IOException("快速移动需要内部共享存储。USB 和 SD 卡传输需先复制。");
		var primary = Environment.getExternalStorageDirectory().getCanonicalFile();
		// For a tree id such as "primary:Games/hl2", substring(8) drops the eight-character
		// "primary:" prefix and passes "Games/hl2" to Storage.child under the canonical primary
		// root.
		var dir = Storage.child(primary, id.substring(8));
		var androidDir = new File(primary, "Android").getCanonicalFile();
		// Path.startsWith compares whole name elements, so Android and anything below it is
		// rejected, while a sibling such as AndroidGames is allowed.
		if (dir.equals(androidDir) || dir.toPath().startsWith(androidDir.toPath()))
			throw new IOException("在 Android/data 之外选择你的游戏文件夹。");
		return dir;
	}

	/**
	 * Is more permissive than resolve: it accepts file Uris naming an existing directory and
	 * content Uris from any provider, as long as a directory can be worked out from the id.
	 */
	public static File path(Context context, Uri uri) throws IOException {
		if (uri == null)
			throw new IOException("未选择任何文件夹。");
		if ("file".equals(uri.getScheme())) {
			var file = new File(uri.getPath());
			if (!file.isDirectory())
				throw new IOException("文件夹不存在：" + uri.getPath());
			return file.getCanonicalFile();
		}
		if (!"content".equals(uri.getScheme()))
			throw new IOException("不支持的 URI 方案：" + uri.getScheme());
		String id;
		// Some Uris make the DocumentsContract calls throw; any Throwable falls back to the last
		// path segment rather than failing.
		try {
			if (DocumentsContract.isTreeUri(uri))
				id = DocumentsContract.getTreeDocumentId(uri);
			else if (DocumentsContract.isDocumentUri(context, uri))
				id = DocumentsContract.getDocumentId(uri);
			else
				id = uri.getLastPathSegment();
		} catch (Throwable t) {
			id = uri.getLastPathSegment();
		}
		if (id == null || id.isEmpty())
			throw new IOException("无法从中确定所选文件夹：" + uri);
		// Ids can arrive percent-encoded. A "raw:" prefix carries an absolute path; for example
		// "raw:/storage/emulated/0/Games" becomes "/storage/emulated/0/Games" and is returned
		// directly if that is a directory.
		id = Uri.decode(id);
		if (id.startsWith("raw:"))
			id = id.substring(4);
		if (new File(id).isDirectory())
			return new File(id).getCanonicalFile();
		// Document ids look like "<volume>:<relative path>"
		String volume, path;
		// For example, "1234-ABCD:Games/hl2" gives volume "1234-ABCD" and path "Games/hl2"; an id
		// with no colon is treated as a bare volume with an empty path.
		int colon = id.indexOf(':');
		if (colon >= 0) {
			volume = id.substring(0, colon);
			path = id.substring(colon + 1);
		} else {
			volume = id;
			path = "";
		}
		// An id such as ":Games" yields an empty volume with a non-empty path, which is mapped to
		// "primary".
		if (volume == null || volume.isEmpty())
			volume = path != null && !path.isEmpty() ? "primary" : volume;
		var root = volume(context, volume, path);
		// If the joined path does not exist, Storage.child gets a try; if that throws, the volume
		// root is returned. Once a volume is found this method never fails.
		if (path != null && !path.isEmpty()) {
			var dir = new File(root, path);
			if (dir.exists())
				return dir.getCanonicalFile();
			try {
				return Storage.child(root, path);
			} catch (IOException ignored) { }
		}
		return root;
	}

	private static File volume(Context context, String volume) throws IOException {
		return volume(context, volume, "");
	}

	/**
	 * Returns the first existing directory from these sources, in order: the public getDirectory
	 * on API 30+, the getPathFile and getPath members and the mPath and mInternalPath fields, read
	 * by reflection. Each reflective failure is swallowed.
	 */
	private static File getVolumeDirectory(StorageVolume v) {
		if (v == null) return null;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			try {
				File dir = v.getDirectory();
				if (dir != null && dir.isDirectory()) {
					return dir;
				}
			} catch (Throwable ignored) {}
		}
		// Older releases only expose the mount path through hidden members
		try {
			java.lang.reflect.Method getPathFileMethod = v.getClass().getMethod("getPathFile");
			Object res = getPathFileMethod.invoke(v);
			if (res instanceof File && ((File) res).isDirectory()) {
				return (File) res;
			}
		} catch (Throwable ignored) {}
		try {
			java.lang.reflect.Method getPathMethod = v.getClass().getMethod("getPath");
			String p = (String) getPathMethod.invoke(v);
			if (p != null && new File(p).isDirectory()) {
				return new File(p);
			}
		} catch (Throwable ignored) {}
		try {
			Field field = StorageVolume.class.getDeclaredField("mPath");
			field.setAccessible(true);
			Object pathObj = field.get(v);
			if (pathObj instanceof File && ((File) pathObj).isDirectory()) {
				return (File) pathObj;
			}
			if (pathObj instanceof String && new File((String) pathObj).isDirectory()) {
				return new File((String) pathObj);
			}
		} catch (Throwable ignored) {}
		try {
			Field field = StorageVolume.class.getDeclaredField("mInternalPath");
			field.setAccessible(true);
			Object pathObj = field.get(v);
			if (pathObj instanceof File && ((File) pathObj).isDirectory()) {
				return (File) pathObj;
			}
			if (pathObj instanceof String && new File((String) pathObj).isDirectory()) {
				return new File((String) pathObj);
			}
		} catch (Throwable ignored) {}

		// The primary fallback returns the external storage directory without checking that it
		// exists; other volumes try /storage/<uuid>, and null means nothing was found.
		if (v.isPrimary()) {
			return Environment.getExternalStorageDirectory();
		}
		if (v.getUuid() != null) {
			File f = new File("/storage", v.getUuid());
			if (f.isDirectory()) return f;
		}
		return null;
	}

	/**
	 * Compares case-insensitively, both as given and with '$' removed and trimmed (for example
	 * "$Shared" becomes "Shared"), against the UUID, description, reflective id and mount
	 * directory name or path, stopping at the first hit.
	 */
	private static boolean matchesVolume(StorageVolume v, String volume, Context context) {
		if (volume == null || volume.isEmpty()) return false;
		String strippedVolume = volume.replace("$", "").trim();

		if (volume.equalsIgnoreCase(v.getUuid()) || strippedVolume.equalsIgnoreCase(v.getUuid()))
			return true;
		
		try {
			String desc = v.getDescription(context);
			if (desc != null) {
				if (volume.equalsIgnoreCase(desc) || strippedVolume.equalsIgnoreCase(desc))
					return true;
				String strippedDesc = desc.replace("$", "").trim();
				if (strippedVolume.equalsIgnoreCase(strippedDesc))
					return true;
				// When both names contain "shared", or both contain the emulator fragment checked
				// next, they count as matching even if otherwise different.
				if (strippedDesc.toLowerCase(Locale.ROOT).contains("shared") && strippedVolume.toLowerCase(Locale.ROOT).contains("shared"))
					return true;
				if (strippedDesc.toLowerCase(Locale.ROOT).contains("mumu") && strippedVolume.toLowerCase(Locale.ROOT).contains("mumu"))
					return true;
			}
		} catch (Throwable ignored) {}
		
		try {
			java.lang.reflect.Method getIdMethod = v.getClass().getMethod("getId");
			String id = (String) getIdMethod.invoke(v);
			if (id != null) {
				if (volume.equalsIgnoreCase(id) || strippedVolume.equalsIgnoreCase(id))
					return true;
				// This is a substring test, so an id that merely contains the stripped name still
				// matches.
				if (id.toLowerCase(Locale.ROOT).contains(strippedVolume.toLowerCase(Locale.ROOT)))
					return true;
			}
		} catch (Throwable ignored) {}
		
		File dir = getVolumeDirectory(v);
		if (dir != null) {
			if (volume.equalsIgnoreCase(dir.getName()) || strippedVolume.equalsIgnoreCase(dir.getName()) ||
			    volume.equalsIgnoreCase(dir.getPath()))
				return true;
		}
		return false;
	}

	/**
	 * Tries each strategy in turn and returns at the first existing directory; the path argument
	 * only breaks ties among shared mounts and drives the final probe.
	 */
	private static File volume(Context context, String volume, String path) throws IOException {
		if (volume == null || volume.isEmpty() || "primary".equalsIgnoreCase(volume))
			return Environment.getExternalStorageDirectory().getCanonicalFile();
		if ("home".equalsIgnoreCase(volume))
			return new File(Environment.getExternalStorageDirectory(),
				Environment.DIRECTORY_DOCUMENTS).getCanonicalFile();
		String strippedVolume = volume.replace("$", "").trim();

		List<StorageVolume> volumes = null;
		try {
			StorageManager sm = context.getSystemService(StorageManager.class);
			if (sm != null) {
				volumes = sm.getStorageVolumes();
			}
		} catch (Throwable ignored) {}

		if (volumes != null) {
			for (StorageVolume v : volumes) {
				// The first volume that matches and has a readable mount directory wins; later
				// matches are never looked at.
				if (matchesVolume(v, volume, context)) {
					File dir = getVolumeDirectory(v);
					if (dir != null && dir.isDirectory()) {
						return dir.getCanonicalFile();
					}
				}
			}

			// A single removable volume is taken to be the one meant
			List<StorageVolume> nonPrimaries = new ArrayList<>();
			for (StorageVolume v : volumes) {
				if (!v.isPrimary()) {
					nonPrimaries.add(v);
				}
			}
			if (nonPrimaries.size() == 1) {
				File dir = getVolumeDirectory(nonPrimaries.get(0));
				if (dir != null && dir.isDirectory()) {
					return dir.getCanonicalFile();
				}
			}
		}

		// Checked in list order, with the first existing directory winning. Several entries ignore
		// the volume name, so an existing /mnt/shared is returned for any name not matched
		// earlier.
		var candidateList = new ArrayList<>(Arrays.asList(
			new File(volume),
			new File("/storage", volume),
			new File("/storage", strippedVolume),
			new File("/mnt/shared", volume),
			new File("/mnt/shared", strippedVolume),
			new File("/mnt/shared"),
			new File("/mnt/shared/MuMuShared"),
			new File("/mnt/shared_folder"),
			new File("/mnt/windows"),
			new File("/mnt/media_rw", volume),
			new File("/mnt/media_rw", strippedVolume),
			new File("/mnt", volume),
			new File("/mnt", strippedVolume),
			new File(Environment.getExternalStorageDirectory(), volume),
			new File(Environment.getExternalStorageDirectory(), strippedVolume),
			new File("/sdcard", volume),
			new File("/sdcard", strippedVolume),
			new File("/storage/emulated/0", volume),
			new File("/storage/emulated/0", strippedVolume)
		));

		var mediaRw = new File("/mnt/media_rw");
		if (mediaRw.isDirectory()) {
			File[] mediaRwFiles = mediaRw.listFiles();
			if (mediaRwFiles != null) {
				// Every entry of /mnt/media_rw is appended after the fixed list, so any directory
				// there is returned before /proc/mounts is read.
				candidateList.addAll(Arrays.asList(mediaRwFiles));
			}
		}

		for (var candidate : candidateList) {
			if (candidate.isDirectory())
				return candidate.getCanonicalFile();
		}

		// Look for emulator shared-folder mounts (9p, vboxsf, virtiofs or named "shared"/"mumu")
		try (var reader = new BufferedReader(new FileReader("/proc/mounts"))) {
			File fallback = null;
			String line;
			while ((line = reader.readLine()) != null) {
				// Each /proc/mounts line starts with device, mount point and filesystem type,
				// separated by whitespace; shorter lines are skipped.
				String[] parts = line.split("\\s+");
				if (parts.length >= 3) {
					String device = parts[0];
					String mountPoint = parts[1];
					String fsType = parts[2];
					
					// A mount point ending in the volume name is returned at once, ahead of the
					// shared-mount heuristics below.
					if (mountPoint.endsWith("/" + volume) || mountPoint.endsWith("/" + strippedVolume) || mountPoint.equalsIgnoreCase(volume)) {
						File mountPointDir = new File(mountPoint);
						if (mountPointDir.isDirectory()) {
							return mountPointDir.getCanonicalFile();
						}
					}
					
					if (fsType.equals("9p") || fsType.equals("vboxsf") || fsType.equals("virtiofs") ||
					    device.toLowerCase(Locale.ROOT).contains("shared") ||
					    device.toLowerCase(Locale.ROOT).contains("mumu") ||
					    mountPoint.toLowerCase(Locale.ROOT).contains("mumu") ||
					    mountPoint.toLowerCase(Locale.ROOT).contains("shared")) {
						File mountPointDir = new File(mountPoint);
						if (mountPointDir.isDirectory()) {
							// Among shared-style mounts, the first one that contains path is
							// returned immediately. Otherwise the first seen is kept and used only
							// after the whole file has been read.
							if (path != null && !path.isEmpty() && new File(mountPointDir, path).exists()) {
								return mountPointDir.getCanonicalFile();
							}
							if (fallback == null) {
								fallback = mountPointDir;
							}
						}
					}
				}
			}
			if (fallback != null) {
				return fallback.getCanonicalFile();
			}
		} catch (Throwable ignored) {}

		// As a last resort, each root from volumes() is tested for the relative path, and the
		// first root that contains it is returned.
		if (path != null && !path.isEmpty()) {
			for (String vol : volumes(context)) {
				if (new File(vol, path).exists()) {
					return new File(vol).getCanonicalFile();
				}
			}
		}

		// Before throwing, the message lists every volume StorageManager reported, with its
		// description, UUID, primary flag and resolved directory (possibly null), so the user can
		// choose one by hand.
		StringBuilder msg = new StringBuilder();
		msg.append("存储卷「").append(volume).append("」不能作为本地目录访问。\n\n");
		msg.append("此设备上检测到的存储：\n");
		if (volumes != null && !volumes.isEmpty()) {
			for (StorageVolume v : volumes) {
				msg.append("• ").append(v.getDescription(context))
				   .append(" [UUID: ").append(v.getUuid())
				   .append("，主：").append(v.isPrimary())
				   .append("，路径：").append(getVolumeDirectory(v))
				   .append("]\n");
			}
		} else {
			msg.append("• StorageManager 未报告任何存储\n");
		}
		msg.append("\n提示：使用「从文件夹运行」并选择检测到的文件夹之一，或直接输入路径。");
		throw new IOException(msg.toString());
	}

	/**
	 * Collects candidate storage roots as path strings, never throws and may return an empty list.
	 * StorageManager volumes come first, then shared-style mounts from /proc/mounts, then fixed
	 * locations.
	 */
	public static List<String> volumes(Context context) {
		ArrayList<String> result = new ArrayList<>();
		
		try {
			StorageManager sm = context.getSystemService(StorageManager.class);
			if (sm != null) {
				for (StorageVolume v : sm.getStorageVolumes()) {
					File dir = getVolumeDirectory(v);
					// Duplicates are detected by exact path string, so one directory reached
					// through two spellings, such as /sdcard and /storage/emulated/0, can appear
					// twice.
					if (dir != null && dir.isDirectory() && !result.contains(dir.getPath())) {
						result.add(dir.getPath());
					}
				}
			}
		} catch (Throwable ignored) {}

		try (var reader = new BufferedReader(new FileReader("/proc/mounts"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] parts = line.split("\\s+");
				if (parts.length >= 3) {
					String device = parts[0];
					String mountPoint = parts[1];
					String fsType = parts[2];
					if (fsType.equals("9p") || fsType.equals("vboxsf") || fsType.equals("virtiofs") ||
					    device.toLowerCase(Locale.ROOT).contains("shared") ||
					    device.toLowerCase(Locale.ROOT).contains("mumu") ||
					    mountPoint.toLowerCase(Locale.ROOT).contains("mumu") ||
					    mountPoint.toLowerCase(Locale.ROOT).contains("shared")) {
						File f = new File(mountPoint);
						if (f.isDirectory() && !result.contains(f.getPath())) {
							result.add(f.getPath());
						}
					}
				}
			}
		} catch (Throwable ignored) {}

		// Fixed locations are added only if they currently exist as directories and are not
		// already listed.
		String[] commonPaths = {
			new File(Environment.getExternalStorageDirectory(), "$MuMu12Shared").getPath(),
			new File(Environment.getExternalStorageDirectory(), "MuMu12Shared").getPath(),
			new File(Environment.getExternalStorageDirectory(), "$MuMuShared").getPath(),
			new File(Environment.getExternalStorageDirectory(), "srceng").getPath(),
			new File(Environment.getExternalStorageDirectory(), "Download/srceng").getPath(),
			"/sdcard/$MuMu12Shared",
			"/sdcard/MuMu12Shared",
			"/sdcard/$MuMuShared",
			"/storage/$MuMu12Shared",
			"/storage/MuMu12Shared",
			"/mnt/shared",
			"/mnt/shared/MuMuShared",
			"/mnt/shared_folder",
			"/mnt/windows"
		};
		for (String p : commonPaths) {
			File f = new File(p);
			if (f.isDirectory() && !result.contains(f.getPath())) {
				result.add(f.getPath());
			}
		}
		return result;
	}
}
