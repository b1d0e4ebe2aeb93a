package com.calvinor.flat;

import in.dragonbra.javasteam.types.ChunkData;
import in.dragonbra.javasteam.types.FileData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 按清单把 Steam 仓库文件逐块下载到文件夹中，每个数据块和整个文件都按其 SHA-1 校验。
 *
 * A few chunks of a file are fetched at once; they are written in order to a temporary file next to
 * the target, which replaces the target only once the whole file matches the manifest. Files that
 * already match (from an earlier, interrupted run) are not fetched again.
 */
final class SteamTransfer implements AutoCloseable {
    /** Chunks fetched at the same time, and how many may wait fetched but unwritten. */
    private static final int PARALLEL = 4, AHEAD = 8;
    /** Steam's chunks are 1 MiB; a manifest naming far larger ones is not trusted. */
    private static final int MAX_CHUNK = 64 << 20;
    private static final long MAX_FILE = 100L << 30;
    /** A name that SteamFiles.relative refuses for downloaded content, so it clashes with none. */
    private static final String PART = ".sourceandroid-part-";

    interface Fetcher {
        byte[] fetch(ChunkData chunk) throws Exception;
    }

    interface Listener {
        void progress(long bytes, String path) throws Exception;
    }

    static final class Request {
        final String name;
        final FileData file;
        final Fetcher fetcher;

        Request(String name, FileData file, Fetcher fetcher) {
            this.name = name;
            this.file = file;
            this.fetcher = fetcher;
        }
    }

    private final ExecutorService pool = Executors.newFixedThreadPool(PARALLEL, task -> {
        Thread thread = new Thread(task, "Steam 数据块");
        thread.setDaemon(true);
        return thread;
    });

    private static List<ChunkData> chunks(FileData file) {
        List<ChunkData> chunks = new ArrayList<>(file.getChunks());
        chunks.sort(Comparator.comparingLong(ChunkData::getOffset));
        return chunks;
    }

    /** Refuses a manifest file whose size, SHA-1 or chunks (which must cover it end to end) are unsound. */
    static void validate(FileData file) throws IOException {
        long size = file.getTotalSize();
        boolean sound = size >= 0 && size <= MAX_FILE && file.getFileHash() != null && file.getFileHash().length == 20;
        long next = 0;
        for (ChunkData chunk : sound ? chunks(file) : new ArrayList<ChunkData>()) {
            if (chunk.getOffset() != next || chunk.getUncompressedLength() <= 0 || chunk.getUncompressedLength() > MAX_CHUNK
                    || chunk.getChunkID() == null || chunk.getChunkID().length != 20) {
                sound = false;
                break;
            }
            next += chunk.getUncompressedLength();
        }
        if (!sound || next != size) throw new IOException("Steam 清单中的文件无效：" + file.getFileName());
    }

    /** Downloads each request to its name under out, reporting the bytes of every file done or kept. */
    void download(File out, List<Request> requests, Listener listener) throws Exception {
        for (Request request : requests) {
            validate(request.file);
            File target = SteamFiles.inside(out, request.name);
            if (SteamFiles.matches(target, request.file.getTotalSize(), request.file.getFileHash())) {
                listener.progress(request.file.getTotalSize(), request.name);
            } else {
                fetch(request, target, listener);
            }
        }
    }

    private void fetch(Request request, File target, Listener listener) throws Exception {
        SteamFiles.mkdir(target.getParentFile());
        File part = new File(target.getParentFile(), PART + target.getName());
        Files.deleteIfExists(part.toPath());
        List<ChunkData> chunks = chunks(request.file);
        Deque<Future<byte[]>> window = new ArrayDeque<>();
        boolean done = false;
        try (FileOutputStream output = new FileOutputStream(part)) {
            int next = 0;
            for (int written = 0; written < chunks.size(); written++) {
                while (next < chunks.size() && window.size() < AHEAD) {
                    ChunkData chunk = chunks.get(next++);
                    window.add(pool.submit(() -> checked(request, chunk)));
                }
                byte[] bytes = window.poll().get();
                output.write(bytes);
                listener.progress(bytes.length, request.name);
            }
            output.getFD().sync();
            done = true;
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        } finally {
            for (Future<byte[]> pending : window) pending.cancel(true);
            if (!done) Files.deleteIfExists(part.toPath());
        }
        if (!SteamFiles.matches(part, request.file.getTotalSize(), request.file.getFileHash())) {
            Files.deleteIfExists(part.toPath());
            throw new IOException("Steam 文件校验失败：" + request.name);
        }
        SteamFiles.move(part, target);
    }

    private static byte[] checked(Request request, ChunkData chunk) throws Exception {
        byte[] bytes = request.fetcher.fetch(chunk);
        if (bytes == null || bytes.length != chunk.getUncompressedLength()
                || !MessageDigest.isEqual(MessageDigest.getInstance("SHA-1").digest(bytes), chunk.getChunkID())) {
            throw new IOException("Steam 数据块校验失败：" + request.name);
        }
        return bytes;
    }

    @Override
    public void close() {
        pool.shutdownNow();
    }
}
