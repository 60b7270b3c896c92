package com.norsavo.updater;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

/**
 * Checks for program updates from a {@link ReleaseSource} and, with consent, installs the update.
 *
 * <p>It checks when you ask, shows the user what is published and installs only when the user agrees. It never
 * installs all by itself.
 *
 * <p>It says whether the published version is newer than the running one; where to read that from is the
 * program's business, as it is given by a {@link ReleaseSource}. {@link #check()} and {@link #download} block, so
 * call them, and {@link #install}, from a background task rather than the one with the user interface. On Windows
 * the downloaded installer is run; on Linux and macOS the downloaded file is opened for the user to install.
 *
 * <p>Use {@link #builder} to assemble an updater from a source and the version of the running program.
 */
public final class AppUpdater {

  private final String appName;
  private final Optional<Version> current;
  private final ReleaseSource source;
  private final InstallerKind installerKind;
  private final Path folder;
  private final Optional<Path> relaunch;
  private final Download download;
  private final InstallerLaunch launch;
  private final java.util.function.Supplier<java.util.List<String>> alongside;
  private final Optional<String> publicKey;
  private final SignatureFetch signatures;
  /**
   * Serializes download(). Two calls writing the same .part file at once would interleave their
   * bytes.
   */
  private final java.util.concurrent.locks.ReentrantLock downloading = new java.util.concurrent.locks.ReentrantLock();
  private final Os os;
  private final InstallerLaunch.Starter opener;

  private AppUpdater(Builder builder) {
    this.os = builder.os;
    this.opener = builder.opener;
    this.publicKey = builder.publicKey;
    this.signatures = builder.signatures;
    this.alongside = builder.alongside;
    this.appName = builder.appName;
    this.current = builder.current;
    this.source = Objects.requireNonNull(builder.source, "source");
    this.installerKind = builder.installerKind;
    // Without a folder of its own, the updater derives one from the program's name (see
    // defaultFolder).
    this.folder = builder.folder != null ? builder.folder : defaultFolder(builder.appName);
    this.relaunch = builder.relaunch;
    this.download = builder.download;
    this.launch = builder.launch;
  }

  /** Begins assembling an updater for the program called {@code appName}. */
  public static Builder builder(String appName) {
    return new Builder(appName);
  }

  /** The program's name, as the panel shows it. */
  public String appName() {
    return appName;
  }

  /** The version installed now, or absent when the program was started without jpackage. */
  public Optional<Version> currentVersion() {
    return current;
  }

  /**
   * Asks the source which version is published.
   *
   * <p>Blocks while it asks; call it from a background task. Returns {@link CheckResult.Failed} rather than throwing,
   * because an update that cannot be checked for must never stop the program from running.
   */
  public CheckResult check() {
    if (current.isEmpty()) {
      // Started from the class files in an IDE: there is no installed version to compare
      // against, so there is nothing to offer.
      return new CheckResult.NotInstalled();
    }
    try {
      var latest = source.latest();
      // An equal version counts as up to date, not as an offer. Only a strictly newer one is
      // offered.
      if (latest.isEmpty() || !latest.get().version().isNewerThan(current.get())) {
        // Nothing left to install: whatever an earlier, cancelled check downloaded must not
        // stay on the disk as well.
        download.clear(folder);
        return new CheckResult.UpToDate(current.get());
      }
      // A signature counts only when this updater knows who signs for the program: then nothing
      // but the publisher's own signature lets the release be offered.
      var refusal = publicKey.isPresent() ? unsigned(latest.get()) : Optional.<String>empty();
      if (refusal.isPresent()) {
        return new CheckResult.Failed(refusal.get());
      }
      return new CheckResult.Available(
          latest.get(), current.get(), latest.get().isRequiredFor(current.get()));
    } catch (IOException | RuntimeException failure) {
      // RuntimeException is caught too, so a malformed answer from the source ends as Failed. A
      // null message shows as "IOException: null".
      return new CheckResult.Failed(failure.getClass().getSimpleName() + ": " + failure.getMessage());
    }
  }

  /**
   * Why the release must not be offered, or empty when it may be. Anything short of {@link ReleaseSignature#verify
   * the publisher's own signature over the installer's SHA-256 and size} is a reason: a release signed by someone
   * else, a signature for other bytes, and a release that never shipped one are refused alike.
   */
  private Optional<String> unsigned(Release release) throws IOException {
    var installer = release.installer();
    var version = "Release " + release.version();
    // The signature covers the SHA-256 and the size. Without both there is nothing to verify it
    // against, and a size of 0 or less means unknown.
    if (installer.sha256().isEmpty() || installer.size() <= 0) {
      return Optional.of(version + " publishes no SHA-256 or size of its installer, so its signature cannot be"
          + " checked");
    }
    String signature;
    if (installer.signature().isPresent()) {
      signature = installer.signature().get();
    } else if (installer.signatureUrl().isPresent()) {
      signature = signatures.fetch(installer.signatureUrl().get());
    } else {
      return Optional.of(version + " is not signed; this program installs only releases signed by its publisher");
    }
    // The length is tested first, so verify is never handed an oversized body. A fetched signature
    // can be of any length.
    if (signature.length() > 512
        || !ReleaseSignature.verify(publicKey.get(), signature,
            appName, release.version().toString(), installer.sha256().get(), installer.size())) {
      // Lowers "Release" to "release" in mid-sentence. Locale.ROOT keeps the lowering the same in
      // every locale.
      return Optional.of("The signature of " + version.toLowerCase(java.util.Locale.ROOT)
          + " is not the publisher's; it is not offered");
    }
    return Optional.empty();
  }

  /**
   * Downloads the installer {@code release} points at, resuming a partial download when it can, and verifying the
   * SHA-256 when the release publishes one.
   *
   * <p>Blocks while it downloads; call it from a background task. {@code progress} reports on that task. A second
   * call waits for the first instead of downloading in parallel, as two downloads may not write the same file at
   * once.
   */
  public Path download(Release release, Download.Progress progress) throws IOException {
    try {
      // Waits, not an exception: with the caller blocking anyway, a no from here would only
      // force the user to press the same button again.
      downloading.lockInterruptibly();
    } catch (InterruptedException cancelled) {
      // The interrupt flag is restored, so code further up still sees the cancellation.
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("The download was cancelled");
    }
    try {
      return download.fetch(release.installer(), folder, progress);
    } finally {
      // Released even when fetch throws, or every later download would wait forever.
      downloading.unlock();
    }
  }

  /** Whether this system runs the downloaded installer itself: only Windows does. */
  public boolean canInstall() {
    return os == Os.WINDOWS;
  }

  /**
   * Whether the downloaded file can be handed to the system: that is Linux, where
   * {@code xdg-open} hands a {@code .deb} or a {@code .rpm} to the package manager, and
   * macOS, where {@code open} mounts a {@code .dmg} and opens a {@code .pkg}. Windows
   * answers no: there the downloaded file is installed instead.
   */
  public boolean canOpen() {
    return os == Os.LINUX || os == Os.MAC;
  }

  /**
   * Hands the downloaded file to the system: {@code xdg-open} on Linux, {@code open} on macOS. It only starts that
   * program and returns; the file is then for the user to install.
   *
   * @throws IOException on Windows, when the file is not there, or when the program cannot be started
   */
  public void open(Path installer) throws IOException {
    if (!canOpen()) {
      throw new IOException("Opening an installer is for Linux and macOS; on Windows it is installed");
    }
    if (!java.nio.file.Files.isRegularFile(installer)) {
      throw new IOException("The installer is not there: " + installer);
    }
    // Passed as an argument vector, not through a shell, so spaces in the path do not split it.
    opener.start(openCommand(os, installer));
  }

  /**
   * The command that shows a downloaded file, as its argument vector: Linux asks {@code xdg-open};
   * macOS {@code open}.
   */
  static java.util.List<String> openCommand(Os os, Path installer) {
    // Absolute, so the file is found whatever directory the started program works in.
    return java.util.List.of(
        os == Os.MAC ? "open" : "xdg-open", installer.toAbsolutePath().toString());
  }

  /** The programs reported as running alongside, which the user may want to close before installing. */
  public java.util.List<String> runningAlongside() {
    return alongside.get();
  }

  /**
   * Starts the installer with the flags of the configured {@link InstallerKind}, handing over the program to start
   * again afterwards and the updates folder. Call it from a background task.
   *
   * @throws IOException when the installer cannot be started
   */
  public void install(Path installer) throws IOException {
    launch.start(installer, installerKind, relaunch, folder);
  }

  /** Whether {@code version} was refused as an offer (see {@link #skip}). */
  public boolean isSkipped(Version version) {
    // A missing record or a missing key gives null, which equals no version. Only the exact string
    // matches.
    return version.toString().equals(state().getProperty("skipped"));
  }

  /**
   * Tells the updater not to offer {@code version} again, so that the user does not see the
   * offer returning on every check for a version they chose to pass over. Only this exact
   * version is remembered, so a later one is offered normally. When nothing can be written
   * (a read-only home) the offer is only not remembered.
   */
  public void skip(Version version) {
    var state = state();
    // A single key: skipping another version replaces the one remembered before.
    state.setProperty("skipped", version.toString());
    // What was downloaded for the offer no longer belongs beside the record.
    download.clear(folder);
    try {
      java.nio.file.Files.createDirectories(folder);
      // newOutputStream truncates, so the whole record is rewritten each time.
      try (var out = java.nio.file.Files.newOutputStream(stateFile())) {
        state.store(out, null);
      }
    } catch (IOException ignored) {
      // Only remembering is lost.
    }
  }

  private java.util.Properties state() {
    var state = new java.util.Properties();
    // Without a record the properties stay empty and nothing counts as skipped.
    if (java.nio.file.Files.isRegularFile(stateFile())) {
      try (var in = java.nio.file.Files.newInputStream(stateFile())) {
        state.load(in);
      } catch (IOException | IllegalArgumentException ignored) {
        // A garbled record answers nothing: the offers come back once, which is worth less
        // than the program's start.
      }
    }
    return state;
  }

  private Path stateFile() {
    return folder.resolve("state.properties");
  }

  static Path defaultFolder(String appName) {
    // A folder named after the program, under LOCALAPPDATA where that is set and under
    // ~/.cache otherwise.
    var name = appName.replaceAll("[^\\p{L}\\p{N}._ -]", "_").strip() + "-updates";
    var local = System.getenv("LOCALAPPDATA");
    var base =
        local != null && !local.isBlank()
            ? Path.of(local)
            : Path.of(System.getProperty("user.home"), ".cache");
    return base.resolve(name);
  }

  /** Builds an AppUpdater. */
  public static final class Builder {
    private final String appName;
    /**
     * Read from the system property jpackage sets in a packaged program. currentVersion() can
     * overrule it.
     */
    private Optional<Version> current = Version.parse(System.getProperty("jpackage.app-version"));
    private ReleaseSource source;
    private InstallerKind installerKind = InstallerKind.JPACKAGE;
    private Path folder;
    /**
     * The launcher path jpackage sets, or empty when there is none.
     */
    private Optional<Path> relaunch = launcher();
    private Download download = new Download();
    private InstallerLaunch launch = new InstallerLaunch();
    private java.util.function.Supplier<java.util.List<String>> alongside = InstallerLaunch::runningAlongside;
    private Optional<String> publicKey = Optional.empty();
    private Os os = Os.current();
    private InstallerLaunch.Starter opener = command -> new ProcessBuilder(command)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
        .redirectError(ProcessBuilder.Redirect.DISCARD)
        .start();
    private SignatureFetch signatures = address -> {
      var answer = com.norsavo.updater.internal.Http.get(
          address, java.util.Map.of("Accept", "application/octet-stream"));
      // Anything but 200 fails the fetch. check() then reports Failed instead of offering an
      // unverified release.
      if (answer.status() != 200) {
        throw new IOException("The release's signature answered HTTP " + answer.status());
      }
      // Stripped so a trailing newline in the signature file does not spoil verification.
      return answer.body().strip();
    };

    private Builder(String appName) {
      if (appName == null || appName.isBlank()) {
        throw new IllegalArgumentException("The program needs a name");
      }
      // Stored stripped, so the name shown, the folder name and the signed name all agree.
      this.appName = appName.strip();
    }

    /** The source of the releases; required ({@link GitHubReleases} reads them from a GitHub repository). */
    public Builder source(ReleaseSource source) {
      this.source = source;
      return this;
    }

    /** The version installed, when the one jpackage sets in {@code jpackage.app-version} has to be overruled. */
    public Builder currentVersion(String version) {
      this.current = Version.parse(version);
      return this;
    }

    /** The installer the published files are packaged as, {@link InstallerKind#JPACKAGE} by default. */
    public Builder installer(InstallerKind kind) {
      this.installerKind = Objects.requireNonNull(kind);
      return this;
    }

    /** The folder the installer is downloaded to; by default under the user's local application data or cache. */
    public Builder folder(Path folder) {
      this.folder = folder;
      return this;
    }

    /** The program the installer starts again once the update has been installed (by default the current launcher). */
    public Builder relaunch(Path program) {
      // A null program means nothing is started again after installing.
      this.relaunch = Optional.ofNullable(program);
      return this;
    }

    /** How the installer is downloaded; by default over HTTP, resuming a partial download. */
    public Builder download(Download download) {
      this.download = Objects.requireNonNull(download);
      return this;
    }

    /** How the installer is started. */
    public Builder launch(InstallerLaunch launch) {
      this.launch = Objects.requireNonNull(launch);
      return this;
    }

    /**
     * The only publisher allowed to publish a release of this program: only a release carrying the
     * matching signature over its installer's SHA-256 and size is then offered. Without a key,
     * releases are offered unsigned. The key is one made by ReleaseSignature's keygen.
     */
    public Builder signedBy(String publicKey) {
      // Null is refused before isPublicKey sees it. A key that is accepted is stored stripped.
      if (publicKey == null || !ReleaseSignature.isPublicKey(publicKey)) {
        throw new IllegalArgumentException("Not a public key from ReleaseSignature keygen");
      }
      this.publicKey = Optional.of(publicKey.strip());
      return this;
    }

    /**
     * The system to serve and how a command is started on it; by default the running system and a
     * {@code ProcessBuilder} whose output is discarded.
     */
    public Builder system(Os os, InstallerLaunch.Starter opener) {
      this.os = Objects.requireNonNull(os);
      this.opener = Objects.requireNonNull(opener);
      return this;
    }

    /** How a signature the release only points at is fetched; by default over HTTP. */
    public Builder signatures(SignatureFetch signatures) {
      this.signatures = Objects.requireNonNull(signatures);
      return this;
    }

    /** What reports the programs running alongside; by default {@link InstallerLaunch}'s own check. */
    public Builder alongside(java.util.function.Supplier<java.util.List<String>> alongside) {
      this.alongside = Objects.requireNonNull(alongside);
      return this;
    }

    /** Builds the updater; it can then check right away. */
    public AppUpdater build() {
      return new AppUpdater(this);
    }

    // The jpackage launcher of the running program, when jpackage set one.
    private static Optional<Path> launcher() {
      var path = System.getProperty("jpackage.app-path");
      try {
        // Path.of throws on a path this file system cannot represent; that counts as no launcher.
        return path == null || path.isBlank()
            ? Optional.empty()
            : Optional.of(Path.of(path));
      } catch (RuntimeException unreadable) {
        return Optional.empty();
      }
    }
  }

  /** Fetches a release's detached signature. */
  @FunctionalInterface
  public interface SignatureFetch {

    /** The body of the signature at {@code address}; {@code IOException} when it cannot be read. */
    String fetch(URI address) throws IOException;
  }
}
