/*
 * Downloads an update APK into a directory, resuming partial files and checking SHA-256 before the
 * file is returned. download keeps progress in a .part file named by the expected hash, resumes it
 * with an HTTP Range request, checks the server's range and length against the candidate's size,
 * then hashes the file and renames it to .apk. downloadWithRetries repeats download after
 * retryable failures with growing delays. The Cancellation callback is polled between reads,
 * hashing chunks and wait slices, so a pause surfaces as InterruptedIOException.
 */
package com.calvinor.flat;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLException;

final class UpdateDownload {
  /**
   * Extra free space required on top of the remaining download and one full copy of the APK.
   */
  static final long HEADROOM = 64L * 1024 * 1024;
  /**
   * Consecutive attempts that add no bytes to the partial file before the last error is rethrown.
   */
  static final int MAX_STALLED_ATTEMPTS = 5;

  public UpdateDownload() {}

  public static final class Truncated extends IOException {
    public Truncated() { super("下载已中断。恢复以继续。"); }
  }

  /**
   * Network and truncation errors are retryable; hash, size and storage errors are not.
   */
  public static boolean retryable(IOException error) {
    return error instanceof Truncated || error instanceof SocketException
        || error instanceof SocketTimeoutException
        || error instanceof UnknownHostException
        || error instanceof ProtocolException || error instanceof EOFException
        || error instanceof SSLException;
  }

  public interface Sleeper { void sleep(long milliseconds) throws InterruptedException; }

  public static File downloadWithRetries(File directory, UpdateRelease.Candidate candidate,
      ConnectionFactory factory, Cancellation cancellation, Progress progress, Sleeper sleeper)
      throws IOException {
    int failures = 0;
    while (true) {
      // Measured before each attempt so growth of the partial file can be detected afterwards.
      long before = part(directory, candidate).length();
      try {
        return download(directory, candidate, factory, cancellation, progress);
      } catch (IOException error) {
        if (cancellation.canceled() || !retryable(error)) throw error;
        // Only attempts that made no progress count towards the limit.
        failures = part(directory, candidate).length() > before ? 0 : failures + 1;
        if (failures >= MAX_STALLED_ATTEMPTS) throw error;
        // With failures 0, 1, 2, 3 and 4 this gives 2000, 4000, 8000, 16000 and then 30000 ms,
        // since 32000 is capped.
        long delay = Math.min(30000L, 2000L << failures);
        long waited = 0;
        // Waiting in 250 ms slices lets a cancellation end the wait quickly; checkCanceled's
        // InterruptedIOException leaves the method directly.
        while (waited < delay) {
          try {
            checkCanceled(cancellation);
            sleeper.sleep(250);
            waited += 250;
          } catch (InterruptedException interrupted) {
            // Restores the interrupt flag and reports the original download error instead of the
            // interruption.
            Thread.currentThread().interrupt();
            throw error;
          }
        }
      }
    }
  }

  public interface Cancellation { boolean canceled(); }
  public interface Progress { void update(long downloaded, boolean verifying); }
  public interface ConnectionFactory {
    HttpURLConnection open(String url, Map<String, String> headers) throws IOException;
  }

  public static File part(File directory, UpdateRelease.Candidate candidate) {
    // Names are keyed by the expected hash, so a different release never resumes this partial
    // file.
    return new File(directory, candidate.sha256 + ".part");
  }

  public static File apk(File directory, UpdateRelease.Candidate candidate) {
    return new File(directory, candidate.sha256 + ".apk");
  }

  public static File download(File directory, UpdateRelease.Candidate candidate,
      ConnectionFactory factory, Cancellation cancellation, Progress progress) throws IOException {
    if (!directory.isDirectory() && !directory.mkdirs())
      throw new IOException("无法创建更新存储。");
    File output = part(directory, candidate);
    File verified = apk(directory, candidate);
    // A previously finished APK is re-hashed; a mismatching one is deleted and the download starts
    // over.
    if (verified.isFile()) {
      if (verify(verified, candidate, cancellation)) return verified;
      remove(verified);
    }

    // A partial file longer than the published size cannot be resumed and is discarded.
    if (output.length() > candidate.size) remove(output);
    long offset = output.length();
    // For example, with size 100 MB and offset 40 MB this needs 60 + 100 + 64 = 224 MB free.
    if (directory.getUsableSpace() < candidate.size - offset + candidate.size + HEADROOM) {
      throw new IOException("存储空间不足，无法下载并安装此更新。");
    }
    checkCanceled(cancellation);
    // A partial file that is already complete skips the network and goes straight to verification.
    if (offset < candidate.size) {
      Map<String, String> headers = offset == 0 ? Collections.emptyMap() :
          Collections.singletonMap("Range", "bytes=" + offset + "-");
      HttpURLConnection connection = factory.open(candidate.url, headers);
      try {
        int status = connection.getResponseCode();
        // A 206 response must carry the exact expected Content-Range before bytes are appended.
        if (status == HttpURLConnection.HTTP_PARTIAL) {
          requireRange(connection.getHeaderField("Content-Range"), offset, candidate.size);
        } else if (status == HttpURLConnection.HTTP_OK) {
          // A 200 response carries the whole file, so writing restarts at zero and overwrites the
          // partial file.
          offset = 0;
        } else if (status == 416) {
          // The partial file is deleted before UpdateHttp.requireOk handles the status, so any
          // later attempt starts from zero.
          remove(output);
          UpdateHttp.requireOk(connection);
        } else {
          UpdateHttp.requireOk(connection);
        }

        long transfer = connection.getContentLengthLong();
        // -1 means the length is unknown, and then only the byte count checks below apply.
        if (transfer >= 0 && transfer != candidate.size - offset)
          throw new IOException("APK 下载大小异常。");

        long downloaded = offset;
        try (InputStream input = connection.getInputStream();
             FileOutputStream file = new FileOutputStream(output, offset != 0)) {
          byte[] buffer = new byte[128 * 1024];
          progress.update(downloaded, false);
          int count;
          while ((count = input.read(buffer)) != -1) {
            checkCanceled(cancellation);
            downloaded += count;
            // Checked before writing, so no bytes beyond the published size reach the file.
            if (downloaded > candidate.size) throw new IOException("APK 下载超出了其发布大小。");
            file.write(buffer, 0, count);
            progress.update(downloaded, false);
          }
          // Flushes the bytes to storage before the file is hashed and renamed.
          file.getFD().sync();
        }

        // A short stream raises Truncated, which is retryable, and the bytes already written stay
        // in the partial file.
        if (downloaded != candidate.size)
          throw new Truncated();
      } finally {
        connection.disconnect();
      }
    }

    checkCanceled(cancellation);

    progress.update(candidate.size, true);
    // A failed hash deletes the partial file, so a later attempt downloads it from the start.
    if (!verify(output, candidate, cancellation)) {
      remove(output);
      throw new IOException("下载的 APK 未通过 SHA-256 校验。请重新下载。");
    }
    checkCanceled(cancellation);
    // renameTo reports failure only through its return value.
    if (!output.renameTo(verified)) throw new IOException("无法完成更新保存。");
    return verified;
  }

  public static void requireRange(String header, long offset, long size) throws IOException {
    // For example, offset 1000 and size 5000 require exactly "bytes 1000-4999/5000".
    String expected = "bytes " + offset + "-" + (size - 1) + "/" + size;
    if (!expected.equals(header)) throw new IOException("服务器返回了错误的下载区间。");
  }

  public static boolean verify(File file, UpdateRelease.Candidate candidate,
      Cancellation cancellation) throws IOException {
    // A size mismatch returns false without reading the file.
    if (file.length() != candidate.size) return false;
    MessageDigest digest = sha256();
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[128 * 1024];
      int count;
      while ((count = input.read(buffer)) != -1) {
        checkCanceled(cancellation);
        digest.update(buffer, 0, count);
      }
    }
    // hex emits lowercase, so candidate.sha256 must be 64 lowercase hex characters to ever match.
    return hex(digest.digest()).equals(candidate.sha256);
  }

  public static String digest(byte[] bytes) { return hex(sha256().digest(bytes)); }

  private static MessageDigest sha256() {
    // Java platforms are required to provide SHA-256, so its absence is treated as an
    // AssertionError.
    try { return MessageDigest.getInstance("SHA-256"); }
    catch (NoSuchAlgorithmException error) { throw new AssertionError(error); }
  }

  private static String hex(byte[] bytes) {
    StringBuilder builder = new StringBuilder(64);
    // Masking with 0xff keeps negative bytes from printing as sign-extended values.
    for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return builder.toString();
  }

  public static void checkCanceled(Cancellation cancellation) throws InterruptedIOException {
    // InterruptedIOException is not retryable, so downloadWithRetries rethrows it instead of
    // retrying.
    if (cancellation.canceled()) throw new InterruptedIOException("下载已暂停。准备好后随时恢复。");
  }

  public static void remove(File file) throws IOException {
    // A missing file is not an error; only a failed delete of an existing file throws.
    if (file.exists() && !file.delete()) throw new IOException("无法移除旧的更新文件。");
  }
}
