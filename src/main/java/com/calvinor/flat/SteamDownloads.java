/*
 * Downloads Steam game depot files and Workshop items into local folders, reporting progress
 * through a Progress callback. game() builds a plan of depot files keyed by lowercase destination
 * path. download() checks free space and streams the plan through SteamTransfer, and prune() then
 * deletes anything in the target that is not in the plan. A Workshop item is fetched either from a
 * direct HTTPS URL (webFile) or from a depot manifest into <id>/raw, then unpacked by
 * SteamWorkshop into <id>/prepared and described by JSON metadata. The done and total counters are
 * shared instance state that each download() call resets.
 */
package com.calvinor.flat;

import in.dragonbra.javasteam.enums.EDepotFileFlag;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesPublishedfileSteamclient;
import in.dragonbra.javasteam.types.DepotManifest;
import in.dragonbra.javasteam.types.FileData;
import in.dragonbra.javasteam.types.KeyValue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONObject;

/** Downloads Steam game depots and Workshop items into local folders. **/
final class SteamDownloads {
	/**
	 * Space that must stay free after a download: 512 << 20 = 536,870,912 bytes (512 MiB).
	 */
	private static final long RESERVE = 512L << 20;

	private final SteamSession steam;
	private final Progress progress;
	/**
	 * Only has an effect for the GARRYSMOD profile, where it decides whether SteamWorkshop keeps
	 * the Workshop content packed.
	 */
	private boolean keepPacked = true;
	/**
	 * Running byte counters for the current download() call, updated from the transfer callback.
	 */
	private long done;
	private long total;

	public SteamDownloads(SteamSession steam, Progress progress) {
		this.steam = steam;
		this.progress = progress;
	}

	public SteamDownloads keepPacked(boolean value) {
		keepPacked = value;
		return this;
	}
	public List<String> game(GameContentProfile profile, String language, File out, File original) throws Exception {
		int app = SteamCatalog.appId(profile);
		progress.update("正在读取 Steam 仓库：" + profile.displayName + "…", 0, 0);
		List<String> preserved = new ArrayList<>();
		// The preserved list is handed to stagedDepots and returned unchanged by this method, so
		// whatever the bridge adds reaches the caller.
		List<ContentComponent> staged = SteamInstallBridge.stagedDepots(profile, original, preserved);
		Map<String, Planned> files = new LinkedHashMap<>();
		List<KeyValue> depots = new ArrayList<>(steam.app(app).get("depots").getChildren());
		// Depots whose language matches sort last (key 1). Because files are put into a map by
		// destination, a language depot's file replaces a base depot's file at the same path.
		depots.sort(Comparator.comparingInt(depot -> language.equals(SteamCatalog.value(depot.get("config").get("language"))) ? 1 : 0));
		for (KeyValue entry : depots) {
			// Only numeric child names are depot ids. Other children of "depots" are skipped, as
			// are depots that fail the language or profile filters.
			if (entry.getName() == null || !entry.getName().matches("[0-9]+") ||
					!SteamCatalog.depotMatches(entry, language) || !SteamCatalog.proxyWanted(profile, entry)) continue;
			int id = Integer.parseInt(entry.getName());
			progress.update("正在读取 Steam 仓库 " + id + "…", 0, 0);
			SteamSession.Depot depot = steam.depot(app, id, 0);
			if (depot == null) continue;
			for (FileData file : steam.manifest(depot).getFiles()) {
				String destination = SteamCatalog.gamePath(staged, file.getFileName());
				if (destination == null || file.getFlags().contains(EDepotFileFlag.Directory)) continue;
				// For Garry's Mod, files that the Half-Life 2 install in the original folder
				// already provides are left out of the plan.
				if (profile == GameContentProfile.GARRYSMOD && SteamCatalog.providedByHalfLife2(original, destination)) continue;
				if (file.getFlags().contains(EDepotFileFlag.Symlink))
					throw new java.io.IOException("Steam 内容包含不支持的符号链接");
				SteamTransfer.validate(file);
				// Keys are lowercased so paths that differ only in case share one entry, with the
				// later depot winning. The same key set is what prune() keeps.
				files.put(destination.toLowerCase(Locale.ROOT), new Planned(depot, file, destination));
			}
		}
		if (files.isEmpty()) throw new java.io.IOException("Steam 未为此配置文件返回任何游戏文件");
		download(files.values(), out);
		// Files left in out from earlier runs that are not in this plan are removed after the
		// download.
		prune(out, out, files.keySet());
		return preserved;
	}

	private void download(Collection<Planned> files, File out) throws Exception {
		SteamFiles.mkdir(out);
		long missing = 0;
		done = 0; total = 0;
		for (Planned entry : files) {
			// addExact throws ArithmeticException instead of wrapping if the summed sizes overflow
			// a long.
			total = Math.addExact(total, entry.file.getTotalSize());
			File destination = SteamFiles.inside(out, entry.name);
			// An existing file of exactly the expected size is not counted toward missing. This
			// affects only the space check; every entry is still passed to the transfer.
			if (!destination.isFile() || destination.length() != entry.file.getTotalSize())
				missing = Math.addExact(missing, entry.file.getTotalSize());
		}
		long free = out.getUsableSpace();
		// Example: missing 2 GiB and free 2.3 GiB leave only 1.8 GiB above the reserve, so the
		// download is refused before any transfer starts.
		if (missing > free - RESERVE) throw new java.io.IOException(storageError(missing, free));
		try (SteamTransfer transfer = new SteamTransfer()) {
			List<SteamTransfer.Request> requests = new ArrayList<>(files.size());
			for (Planned entry : files) {
				steam.check();
				requests.add(new SteamTransfer.Request(entry.name, entry.file,
						expected -> steam.chunk(entry.depot, expected)));
			}
			// This callback runs during the transfer. It adds each reported byte count to done and
			// calls steam.check(), so an exception thrown there stops the download.
			transfer.download(out, requests, (bytes, path) -> {
				steam.check();
				done += bytes;
				progress.update("正在下载 " + path, done, total);
			});
		}
	}

	public static String storageError(long required, long free) {
		return "可用存储不足：下载需要" + GmodAddons.sizeText(required) + " and " +
				GmodAddons.sizeText(RESERVE) + " 必须保持空闲，但目前仅剩" + GmodAddons.sizeText(Math.max(0, free)) +
				" 空闲。请至少释放" + GmodAddons.sizeText(required + RESERVE - free) + ".";
	}
	public WorkshopQueue resolve(GameContentProfile profile, long rootId, String apiKey,
			WorkshopCollection.Progress callback) throws Exception {
		int app = SteamCatalog.appId(profile);
		WorkshopCollection.Fetch fetch = new WorkshopCollection.Fetch() {
			public List<SteammessagesPublishedfileSteamclient.PublishedFileDetails> get(List<Long> ids) throws Exception {
				return steam.workshopBatch(app, ids);
			}

			public void check() throws Exception {
				steam.check();
			}
		};
		// Batches are fetched through the session for this profile's app id, and Thread::sleep
		// serves as the collection resolver's delay function.
		return new WorkshopCollection(profile, fetch, Thread::sleep, callback).resolve(rootId, apiKey);
	}

	public List<WorkshopItem> workshop(GameContentProfile profile, long rootId, File out) throws Exception {
		WorkshopQueue queue = resolve(profile, rootId, "probe", null);
		List<WorkshopItem> downloaded = new ArrayList<>();
		for (WorkshopQueue.Entry entry : queue.entries) {
			// Entries that are not downloadable, or that are marked linked, are skipped without
			// any request.
			if (!entry.downloadable() || entry.linked) continue;
			steam.check();
			downloaded.add(item(profile, steam.workshop(SteamCatalog.appId(profile), entry.id), out,
					queue.collectionsJson(entry)));
		}
		if (downloaded.isEmpty()) throw new java.io.IOException("此创意工坊合集没有可下载项目");
		return downloaded;
	}

	public WorkshopItem item(GameContentProfile profile, SteammessagesPublishedfileSteamclient.PublishedFileDetails file,
			File out, JSONArray collections) throws Exception {
		// A budget of Long.MAX_VALUE means the size checks against the budget can never fail.
		return item(profile, file, out, collections, Long.MAX_VALUE, false);
	}

	public WorkshopItem item(GameContentProfile profile,
			SteammessagesPublishedfileSteamclient.PublishedFileDetails file, File out,
			JSONArray collections, long budget, boolean addonsOnly) throws Exception {
		// The id is printed as unsigned, so a published file id above Long.MAX_VALUE still gives a
		// positive folder name.
		String id = Long.toUnsignedString(file.getPublishedfileid());
		// Reject items whose declared size already exceeds the download budget.
		if (file.getFileSize() > budget) throw new java.io.IOException(overBudget(file.getFileSize()));
		progress.update("正在下载创意工坊：" + file.getTitle(), 0, 0);
		File packed = SteamFiles.inside(out, id + "/raw");
		SteamFiles.mkdir(packed);
		if (!file.getFileUrl().isEmpty()) {
			String name = file.getFilename();
			String relative = SteamFiles.relative(name.isEmpty() ? "content.bin" : name);
			File archive = SteamFiles.inside(packed, relative);
			webFile(file.getFileUrl(), archive, file.getFileSize());
			// Deletes anything else under raw, such as leftovers from an earlier attempt, so only
			// the fetched archive remains.
			prune(packed, packed, Collections.singleton(relative.toLowerCase(Locale.ROOT)));
		} else {
			long manifestId = file.getHcontentFile();
			// Both 0 and -1 are treated as "no manifest".
			if (manifestId == 0 || manifestId == -1)
				throw new java.io.IOException("创意工坊项目没有可下载内容");
			int consumer = file.getConsumerAppid();
			String declared = SteamCatalog.value(steam.app(consumer).get("depots").get("workshopdepot"));
			// The consumer app can name its Workshop depot under depots/workshopdepot. When it
			// does not, the app id itself is used as the depot id.
			int depotId = declared.isEmpty() ? consumer : Integer.parseInt(declared);
			SteamSession.Depot depot = steam.depot(consumer, depotId, manifestId);
			DepotManifest manifest = steam.manifest(depot);
			Map<String, Planned> raw = new LinkedHashMap<>();
			for (FileData entry : manifest.getFiles()) {
				String relative = SteamFiles.relative(entry.getFileName());
				if (entry.getFlags().contains(EDepotFileFlag.Directory)) continue;
				if (entry.getFlags().contains(EDepotFileFlag.Symlink))
					throw new java.io.IOException("创意工坊符号链接不受支持");
				SteamTransfer.validate(entry);
				// Duplicates are found case-insensitively, so "Models/a.mdl" and "models/A.mdl"
				// are rejected as the same path.
				if (raw.put(relative.toLowerCase(Locale.ROOT), new Planned(depot, entry, relative)) != null)
					throw new java.io.IOException("重复的创意工坊内容路径");
			}
			if (raw.isEmpty()) throw new java.io.IOException("创意工坊项目没有可下载文件");
			long wireBytes = 0;
			for (Planned entry : raw.values())
				wireBytes = Math.addExact(wireBytes, entry.file.getTotalSize());
			// The whole item is checked against the budget before any byte is fetched.
			if (wireBytes > budget) throw new java.io.IOException(overBudget(wireBytes));
			download(raw.values(), packed);
			prune(packed, packed, raw.keySet());
		}
		// Unpacking is limited by the same budget as the download.
		String progressText = (keepPacked && profile == GameContentProfile.GARRYSMOD
				? "正在准备 创意工坊：" : "正在解压创意工坊：") + file.getTitle();
		progress.update(progressText, 0, 0);
		File prepared = SteamFiles.inside(out, id + "/prepared");
		// Output from a previous unpack is cleared first, so prepared holds only this run's
		// result.
		SteamFiles.deleteTree(prepared);
		// Holds the running byte total and the time of the last report. Reports are throttled to
		// one every 250 ms (250,000,000 ns), and a max of 0 means no known total.
		final long[] unpacked = {0, System.nanoTime()};
		SteamWorkshop workshop = new SteamWorkshop(profile, bytes -> {
			unpacked[0] = Math.addExact(unpacked[0], bytes);
			long now = System.nanoTime();
			if (now - unpacked[1] >= 250_000_000L) {
				unpacked[1] = now;
				progress.update(progressText, unpacked[0], 0);
			}
		}).limit(budget).keepPacked(keepPacked && profile == GameContentProfile.GARRYSMOD);
		if (addonsOnly) workshop.addonsOnly();
		workshop.unpack(packed, prepared);
		// The raw download is deleted once unpacked, so only prepared stays on disk.
		SteamFiles.deleteTree(packed);
		JSONObject metadata;
		if (profile == GameContentProfile.GARRYSMOD) {
			List<String> tags = new ArrayList<>();
			for (SteammessagesPublishedfileSteamclient.PublishedFileDetails.Tag tag : file.getTagsList())
				tags.add(tag.getTag());
			// The update time is widened as an unsigned 32-bit value, so -1 becomes 4294967295.
			// The non-Garry's Mod branch stores the raw value.
			metadata = GmodAddons.metadata(id, file.getTitle(), file.getTimeUpdated() & 0xFFFFFFFFL,
					tags, workshop.gmaInfo(), 0L);
			JSONArray required = new JSONArray();
			for (SteammessagesPublishedfileSteamclient.PublishedFileDetails.Child child : file.getChildrenList())
				required.put(Long.toUnsignedString(child.getPublishedfileid()));
			metadata.put("required", required);
			if (AddonIconSource.allowedImage(file.getPreviewUrl()))
				metadata.put("preview", file.getPreviewUrl());
		} else {
			metadata = new JSONObject().put("id", id).put("title", file.getTitle())
					.put("time", file.getTimeUpdated());
		}
		if (workshop.packed()) metadata.put("format", "gma");
		if (collections != null && collections.length() > 0) metadata.put("collections", collections);
		return new WorkshopItem(file.getPublishedfileid(), file.getTitle(), prepared, metadata,
				profile == GameContentProfile.GARRYSMOD ? workshop.checksums() : null);
	}

	public static String overBudget(long bytes) {
		// Rounds down to whole MiB; for example, 3,000,000 bytes is reported as 2 MiB.
		return "需要 " + (bytes / (1L << 20)) + " MiB，超过本次加入剩余的 "
				+ "创意工坊 下载限制（cl_workshop_join_budget_mb）";
	}

	private void webFile(String value, File destination, long expected) throws Exception {
		HttpUrl url = HttpUrl.get(value);
		String host = url.host().toLowerCase(Locale.ROOT);
		// The URL must be HTTPS, carry no user name or password, and have a host under one of the
		// listed suffixes.
		if (!url.isHttps() || !url.username().isEmpty() || !url.password().isEmpty() ||
				!(host.endsWith(".steamusercontent.com") || host.endsWith(".steamcontent.com") ||
				host.endsWith(".steamstatic.com") || host.endsWith(".akamaihd.net")))
			throw new java.io.IOException("Steam 返回了不支持的创意工坊下载地址");
		// The expected size must be above zero and at most 100 GiB (100L << 30).
		if (expected <= 0 || expected > (100L << 30))
			throw new java.io.IOException("创意工坊文件大小无效");
		SteamFiles.mkdir(destination.getParentFile());
		if (expected > destination.getParentFile().getUsableSpace() - RESERVE)
			throw new java.io.IOException("创意工坊文件存储空间不足");
		// Data is written to a .part file and moved into place only after it is complete and
		// synced, so a failed run never leaves a partial archive under the final name.
		File temporary = SteamFiles.inside(destination.getParentFile(), destination.getName() + ".part");
		long written = 0;
		// Redirects are not followed, so a 3xx reply fails the isSuccessful check. A call timeout
		// of 0 removes the limit on total call time for large files.
		try (okhttp3.Response response = steam.http.newBuilder().followRedirects(false)
				.callTimeout(0, TimeUnit.SECONDS).build()
				.newCall(new okhttp3.Request.Builder().url(url).build()).execute()) {
			if (!response.isSuccessful() || response.body() == null)
				throw new java.io.IOException("创意工坊 服务器返回 HTTP" + response.code());
			long declared = response.body().contentLength();
			// contentLength() is -1 when the server sends no length, and in that case only the
			// streamed byte count is checked.
			if (declared >= 0 && declared != expected)
				throw new java.io.IOException("创意工坊下载大小与 Steam 元数据不一致");
			try (java.io.InputStream input = response.body().byteStream();
					java.io.FileOutputStream output = new java.io.FileOutputStream(temporary)) {
				byte[] buffer = new byte[131072];
				for (int read; (read = input.read(buffer)) != -1; ) {
					steam.check();
					written += read;
					// The size is checked before writing, so no more than expected bytes ever
					// reach the file.
					if (written > expected)
						throw new java.io.IOException("创意工坊下载超出了预期大小");
					output.write(buffer, 0, read);
					progress.update("正在下载创意工坊文件", written, expected);
				}
				output.getFD().sync();
			}
			if (written != expected)
				throw new java.io.IOException("创意工坊下载被截断");
		}
		SteamFiles.move(temporary, destination);
	}

	/**
	 * Walks the tree under parent and deletes each file whose lowercase, slash-separated path
	 * relative to root is not in downloaded. Directories left empty afterwards are removed too.
	 */
	private static void prune(File root, File parent, Set<String> downloaded) throws java.io.IOException {
		File[] children = parent.listFiles();
		// listFiles returns null when the directory cannot be read, and that is treated as an
		// error rather than as an empty directory.
		if (children == null) throw new java.io.IOException("无法读取 Steam 暂存文件");
		for (File child : children) {
			String relative = root.toPath().relativize(child.toPath()).toString().replace('\\', '/');
			// Rejects entries that resolve outside the root.
			SteamFiles.inside(root, relative);
			if (child.isDirectory()) {
				prune(root, child, downloaded);
				String[] remaining = child.list();
				if (remaining != null && remaining.length == 0) java.nio.file.Files.delete(child.toPath());
			} else if (!downloaded.contains(relative.toLowerCase(Locale.ROOT))) {
				java.nio.file.Files.delete(child.toPath());
			}
		}
	}

	public interface Progress {
		/**
		 * Callers in this class pass 0 for max when no total is known.
		 */
		void update(String message, long current, long max);
	}

	/**
	 * One planned file: the depot to fetch its chunks from, its manifest entry, and its path
	 * relative to the output folder.
	 */
	public static final class Planned {
		final SteamSession.Depot depot;
		final FileData file;
		final String name;

		public Planned(SteamSession.Depot depot, FileData file, String name) {
			this.depot = depot;
			this.file = file;
			this.name = name;
		}
	}

	public static final class WorkshopItem {
		final long id;
		final String title;
		final File folder;
		final JSONObject metadata;
		final List<WorkshopIntegrity.Entry> checksums;

		public WorkshopItem(long id, String title, File folder) {
			this(id, title, folder, null);
		}

		public WorkshopItem(long id, String title, File folder, JSONObject metadata) {
			this(id, title, folder, metadata, null);
		}

		public WorkshopItem(long id, String title, File folder, JSONObject metadata,
				List<WorkshopIntegrity.Entry> checksums) {
			this.id = id;
			this.title = title;
			this.folder = folder;
			this.metadata = metadata;
			// The checksum list is copied into a new list, so later changes to the caller's list
			// do not reach this item.
			this.checksums = checksums == null ? null : new ArrayList<>(checksums);
		}
	}
}
