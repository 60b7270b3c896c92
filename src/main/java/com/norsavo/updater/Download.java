package com.norsavo.updater;

import com.norsavo.updater.internal.Http;

import java.io.IOException;

/**
 * Downloads the installer a {@link Release} points at into the updater's folder, resuming a download
 * that had already begun and verifying the size and SHA-256 the release publishes.
 *
 * <p>A completed download that fails verification is deleted instead of being handed over; when the release
 * does not publish a hash, only the size is checked.
 *
 * @see Http#download(java.net.URI, long)
 */
public final class Download {

  /** Reports the state of a download; called from the transfer task. */
  @FunctionalInterface
  public interface Progress {

    /** Nothing is reported. */
    Progress NONE = (done, total) -> {};

    /**
     * Reports the state.
     *
     * @param done bytes on disk so far
     * @param total bytes of the whole file, or a value not greater than 0 when the release does not publish it
     */
    void at(long done, long total);
  }

  /** Opens {@code url} and returns its body from byte {@code from}; downloading the whole file starts from 0. */
  @FunctionalInterface
  public interface Transfer {

    /** The body of {@code url} from {@code from}; {@code IOException} when it cannot be opened. */
    Opened open(java.net.URI url, long from) throws IOException;
  }

  /**
   * An opened response: its status, the start of the range actually served and its body, closed together with it.
   */
  public record Opened(int status, long rangeStart, java.io.InputStream body) implements java.io.Closeable {
    @Override
    public void close() throws IOException {
      body.close();
    }
  }

  private final Transfer transfer;

  public Download() {
    this((uri, from) -> {
      var body = Http.download(uri, from);
      return new Opened(body.status(), body.rangeStart(), body.stream());
    });
  }

  /** A downloader whose transfer is {@code transfer}, for a download that does not start from a plain request. */
  public Download(Transfer transfer) {
    this.transfer = transfer;
  }

  /**
   * Downloads {@code installer} to {@code folder}, resuming what {@code folder} already has from this installer,
   * and returns the file to start; returns at once when the exact file is already available and verifies. Blocks
   * while it downloads; call it from a background task. {@code IOException} when the file cannot be downloaded, or
   * when it does not turn out to be the published one in the end.
   */
  public java.nio.file.Path fetch(Release.Installer installer, java.nio.file.Path folder, Progress progress)
      throws IOException {
    // safeName keeps only the last path segment, so a published name cannot place the file outside
    // folder.
    var name = safeName(installer.name());
    java.nio.file.Files.createDirectories(folder);
    var file = folder.resolve(name);
    var part = folder.resolve(name + ".part");
    // Only this installer and its partial download are kept; whatever else was downloaded
    // earlier is superseded.
    removeOthers(folder, file, part);
    if (java.nio.file.Files.isRegularFile(file)) {
      if (matches(file, installer)) {
        // A finished download reports itself as complete at once.
        progress.at(java.nio.file.Files.size(file), java.nio.file.Files.size(file));
        return file;
      }
      // The earlier download broke off, or there was tampering with it: it must not become
      // the installer to run.
      java.nio.file.Files.delete(file);
    }
    var have = java.nio.file.Files.isRegularFile(part) ? java.nio.file.Files.size(part) : 0L;
    // A size of 0 or less means unknown, and then no size test is made.
    if (installer.size() > 0 && have > installer.size()) {
      // The published file got smaller: whatever was downloaded is not a piece of the new
      // one.
      java.nio.file.Files.delete(part);
      have = 0L;
    }
    // With a published size of 1000 and a part of 1000 bytes, no request is made and only
    // matches() decides. With an unknown size, any part is resumed.
    if (have == 0 || have != installer.size()) {
      // Unless the partial file already has the published size, receive the rest of it, or
      // all of it.
      receive(installer, part, have, progress);
    }
    // Verified before the move, so file only ever names a verified installer.
    if (!matches(part, installer)) {
      // Corrupt or tampered with: it must not become the installer to run.
      java.nio.file.Files.deleteIfExists(part);
      throw new IOException("The downloaded file is not the published one (size or SHA-256 differs)");
    }
    try {
      // Atomic, so file never exists half-written. The plain move is the fallback where the file
      // system cannot do that.
      java.nio.file.Files.move(part, file, java.nio.file.StandardCopyOption.ATOMIC_MOVE, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    } catch (java.nio.file.AtomicMoveNotSupportedException notOnThisDisk) {
      java.nio.file.Files.move(part, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
    return file;
  }

  // The whole file, resumed from what is on disk, or downloaded from the start when the
  // server refuses the resume.
  private void receive(Release.Installer installer, java.nio.file.Path part, long have, Progress progress)
      throws IOException {
    try (var response = transfer.open(installer.url(), have)) {
      // 416 is the server rejecting the requested range. Only then does a second request start
      // from byte 0.
      if (response.status() == 416 && have > 0) {
        // The server refuses the resume: delete the partial download and download again.
        java.nio.file.Files.deleteIfExists(part);
      } else {
        copy(response, installer, part, have, progress);
        return;
      }
    }
    try (var response = transfer.open(installer.url(), 0L)) {
      copy(response, installer, part, 0L, progress);
    }
  }

  // Writes the body to the partial file, appending only when the server resumed exactly where the file ends.
  private static void copy(
      Opened response, Release.Installer installer, java.nio.file.Path part, long have, Progress progress)
      throws IOException {
    // A server may answer a range request with 200 and the whole body. Appending is right only for
    // a 206 that starts exactly at have; otherwise bytes would land at the wrong offset.
    var resumed = response.status() == 206 && have > 0 && response.rangeStart() == have;
    if (!resumed && response.status() != 200) {
      throw new IOException("The download answered HTTP " + response.status());
    }
    var done = resumed ? have : 0L;
    var total = installer.size();
    // Not resumed: the part is rewritten from its first byte.
    var mode = resumed ? java.nio.file.StandardOpenOption.APPEND : java.nio.file.StandardOpenOption.TRUNCATE_EXISTING;
    try (var out = java.nio.file.Files.newOutputStream(part, java.nio.file.StandardOpenOption.CREATE,
        java.nio.file.StandardOpenOption.WRITE, mode)) {
      var chunk = new byte[65536];
      var reported = done;
      progress.at(done, total);
      int read;
      while ((read = response.body().read(chunk)) >= 0) {
        // A cancelled task interrupts its thread.
        if (Thread.currentThread().isInterrupted()) {
          throw new java.io.InterruptedIOException("The download was cancelled");
        }
        out.write(chunk, 0, read);
        done += read;
        // The limit holds only when the size is published.
        if (total > 0 && done > total) {
          // More than the release publishes: stop rather than fill the disk.
          throw new IOException("The server sent more than the published " + total + " bytes");
        }
        // Reports every 256 KiB and at the end. With 64 KiB chunks, a 1 MiB file reports at 0,
        // 256K, 512K, 768K and 1M.
        if (done - reported >= 262144 || done == total) {
          progress.at(done, total);
          reported = done;
        }
      }
    }
    // A body that ends early fails here rather than at the hash, with the byte counts.
    if (total > 0 && done < total) {
      throw new IOException("The download stopped at " + done + " of " + total + " bytes");
    }
  }

  // Only the hash is what gives ground for believing the file; without one, all that can be compared is the size.
  private static boolean matches(java.nio.file.Path candidate, Release.Installer installer) throws IOException {
    if (installer.size() > 0 && java.nio.file.Files.size(candidate) != installer.size()) {
      return false;
    }
    // equalsIgnoreCase, because HexFormat writes lowercase and a published hash may not be.
    return installer.sha256().isEmpty() || installer.sha256().get().equalsIgnoreCase(sha256(candidate));
  }

  static String sha256(java.nio.file.Path file) throws IOException {
    java.security.MessageDigest digest;
    try {
      digest = java.security.MessageDigest.getInstance("SHA-256");
    } catch (java.security.NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible); // mandatory in every JDK
    }
    try (var in = java.nio.file.Files.newInputStream(file)) {
      var chunk = new byte[65536];
      int read;
      while ((read = in.read(chunk)) >= 0) {
        digest.update(chunk, 0, read);
      }
    }
    return java.util.HexFormat.of().formatHex(digest.digest());
  }

  // The name the release published, when it is an installer's and is not able to send the download out of its own folder.
  static String safeName(String published) throws IOException {
    var name = published == null ? "" : published.strip();
    // "../x/setup.exe" becomes "setup.exe", and "a b$.msi" becomes "a b_.msi".
    name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1)
        .replaceAll("[^A-Za-z0-9._ ()-]", "_");
    var lowered = name.toLowerCase(java.util.Locale.ROOT);
    // A leading dot is refused, so ".exe", "." and ".." never pass. The extension test ignores
    // case.
    if (name.startsWith(".") || INSTALLERS.stream().noneMatch(kind -> lowered.endsWith("." + kind))) {
      throw new IOException("Not an installer's name: " + published);
    }
    return name;
  }

  // The file extensions of installers.
  static final java.util.List<String> INSTALLERS = java.util.List.of("exe", "msi", "deb", "rpm", "dmg", "pkg");

  /**
   * Removes the installers and partial downloads from {@code folder}; nothing for a folder that is not there.
   */
  public void clear(java.nio.file.Path folder) {
    if (java.nio.file.Files.isDirectory(folder)) {
      // With no file to keep, every installer and partial download goes.
      removeOthers(folder, null, null);
    }
  }

  // What is not removed is only a question of space, and it must never get in the way of installing.
  private static void removeOthers(java.nio.file.Path folder, java.nio.file.Path file, java.nio.file.Path part) {
      try (var files = java.nio.file.Files.newDirectoryStream(folder,
            "*.{" + String.join(",", INSTALLERS) + ",part}")) {
        for (var other : files) {
          if (!other.equals(file) && !other.equals(part)) {
            java.nio.file.Files.deleteIfExists(other);
          }
        }
      } catch (IOException ignored) {
        // Anything could be in the way (an installer being run, a sync tool); what the
        // cleanup could not do will be done on another occasion.
      }
  }
}
