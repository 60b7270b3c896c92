/*
 * Tests the updater end to end against a local HTTP server that serves byte arrays by path and
 * records the Range header of every request. Each test starts with a fresh random 300 000-byte
 * installer, its SHA-256, and a server on a free loopback port. Helpers write a manifest that
 * points at that installer and build an updater whose files live in the temporary folder. The
 * tests cover the results a check can give, publisher signatures, resumed and verified downloads,
 * opening a file on each OS, and remembering skipped versions.
 */
package com.norsavo.updater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppUpdaterTest {

  @TempDir Path folder;
  private HttpServer server;
  private String base;
  // What the server serves, by path; a body "204" or "404" answers with that status.
  private final Map<String, byte[]> served = new ConcurrentHashMap<>();
  /**
   * A missing header is recorded as the string "null", through String.valueOf.
   */
  private final List<String> ranges = new ArrayList<>();
  /**
   * volatile because the server's handler thread reads what the test thread sets.
   */
  private volatile boolean ignoreRanges;

  private final byte[] installer = new byte[300_000];
  private String sha256;

  @BeforeEach
  void serve() throws Exception {
    // A fixed seed gives the same installer bytes on every run.
    new java.util.Random(7).nextBytes(installer);
    Path file = Files.write(folder.resolve("made.bin"), installer);
    sha256 = Download.sha256(file);
    // The file exists only to compute the hash and is deleted, so the folder starts empty; the
    // last download test depends on that.
    Files.delete(file);
    // Port 0 lets the system pick a free port, which base then reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = served.get(exchange.getRequestURI().getPath());
      String range = exchange.getRequestHeaders().getFirst("Range");
      ranges.add(String.valueOf(range));
      int status = body == null ? 404 : 200;
      long from = 0;
      // A three-digit numeric body is not content but a status to answer with, such as "204" or
      // "404", sent without a body.
      if (body != null && body.length == 3 && new String(body).matches("\\d+")) {
        status = Integer.parseInt(new String(body));
        body = null;
      } else if (body != null && range != null && !ignoreRanges) {
        // Only open-ended ranges are understood: "bytes=1000-" gives 1000.
        from = Long.parseLong(range.replaceAll("bytes=(\\d+)-", "$1"));
        // A range starting at or beyond the end is answered 416 with no body.
        if (from >= body.length) {
          status = 416;
        } else {
          status = 206;
          exchange.getResponseHeaders().set("Content-Range",
              "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        }
      }
      if (body == null || status == 416) {
        // A length of -1 tells the server no body follows.
        exchange.sendResponseHeaders(status, -1);
      } else {
        // A 206 sends the bytes from the requested offset onward; a 200 has from at 0 and sends
        // everything.
        exchange.sendResponseHeaders(status, body.length - from);
        exchange.getResponseBody().write(body, (int) from, (int) (body.length - from));
      }
      exchange.close();
    });
    server.start();
    base = "http://localhost:" + server.getAddress().getPort();
    served.put("/App-2.0.0.exe", installer);
  }

  @AfterEach
  void stop() {
    server.stop(0);
  }

  private void manifest(String json) {
    served.put("/latest.json", json.getBytes(StandardCharsets.UTF_8));
  }

  private String manifestOf(String version, String extra) {
    // The hash is written in upper case, and the check is expected to report it as Download.sha256
    // produced it.
    return "{\"version\":\"" + version + "\",\"sha256\":\"" + sha256.toUpperCase() + "\",\"url\":\"" + base
        + "/App-2.0.0.exe\",\"size\":" + installer.length + ",\"title\":\"Two\",\"notes\":\"**New**\"" + extra + "}";
  }

  private AppUpdater.Builder updater(String current) {
    return AppUpdater.builder("App").currentVersion(current).folder(folder)
        .source(ReleaseSource.manifest(base + "/latest.json"));
  }

  @Test
  void manifestChecks() {
    // The minimum of 1.5 makes the offer required for 1.4.0 but optional for 1.5.0. Version 2.0
    // counts as equal to 2.0.0, and a null current version means not installed.
    manifest(manifestOf("2.0.0", ",\"minimum\":\"1.5\",\"page\":\"https://example.com/2\""));
    var offer = assertInstanceOf(CheckResult.Available.class, updater("1.4.0").build().check());
    assertTrue(offer.required());
    assertEquals(Version.of("2.0.0"), offer.release().version());
    assertEquals(sha256, offer.release().installer().sha256().orElseThrow());
    assertEquals("App-2.0.0.exe", offer.release().installer().name());
    assertFalse(assertInstanceOf(CheckResult.Available.class, updater("1.5.0").build().check()).required());
    assertEquals(new CheckResult.UpToDate(Version.of("2.0")), updater("2.0").build().check());
    assertEquals(new CheckResult.NotInstalled(), updater(null).build().check());

    // A 204 or a 404 for the manifest means there is no release to offer, so the check reports up
    // to date.
    for (var status : List.of("204", "404")) {
      served.put("/latest.json", status.getBytes());
      assertInstanceOf(CheckResult.UpToDate.class, updater("1.0.0").build().check());
    }
    manifest(manifestOf("2.0.0", "").replace(sha256.toUpperCase(), ""));
    assertTrue(((CheckResult.Failed) updater("1.0.0").build().check()).reason().contains("no SHA-256"));
    // The same plain-HTTP manifest passes with the local server's address but fails once the
    // installer's address names another host.
    manifest(manifestOf("2.0.0", "").replace(base, "http://example.com"));
    assertTrue(((CheckResult.Failed) updater("1.0.0").build().check()).reason().contains("Only HTTPS"));
  }

  @Test
  void onlyThePublishersSignatureIsOffered() throws Exception {
    // generate returns a pair: element 0 signs and element 1 is the key given to signedBy.
    var keys = ReleaseSignature.generate();
    var other = ReleaseSignature.generate();
    // The signature covers name, version, hash and size, so raising the published size by one byte
    // makes it fail below.
    var signature = ReleaseSignature.sign(keys[0], "App", "2.0.0", sha256, installer.length);
    manifest(manifestOf("2.0.0", ",\"signature\":\"" + signature + "\""));
    assertInstanceOf(CheckResult.Available.class, updater("1.0.0").signedBy(keys[1]).build().check());
    assertTrue(((CheckResult.Failed) updater("1.0.0").signedBy(other[1]).build().check()).reason()
        .contains("is not the publisher's"));
    manifest(manifestOf("2.0.0", ",\"signature\":\"" + signature + "\"").replace(
        "\"size\":" + installer.length, "\"size\":" + (installer.length + 1)));
    assertTrue(((CheckResult.Failed) updater("1.0.0").signedBy(keys[1]).build().check()).reason()
        .contains("is not the publisher's"));
    // Once signedBy is set, a manifest without any signature is a failure, not an offer.
    manifest(manifestOf("2.0.0", ""));
    assertTrue(((CheckResult.Failed) updater("1.0.0").signedBy(keys[1]).build().check()).reason()
        .contains("is not signed"));

    // A signature fetched from where the release points.
    var installerUrl = java.net.URI.create("https://github.com/o/r/releases/download/v2/App.exe");
    // The release carries a signature address instead of a signature. The updater must fetch it
    // through the signatures function, exactly once and from that address.
    var signed = new Release(Version.of("2.0.0"), "", "", Optional.empty(), new Release.Installer("App.exe",
        installerUrl, installer.length, Optional.of(sha256), null, Optional.of(installerUrl.resolve("App.exe.sig"))),
        false);
    var fetched = new ArrayList<java.net.URI>();
    var viaUrl = AppUpdater.builder("App").currentVersion("1.0").folder(folder).signedBy(keys[1])
        .source(() -> Optional.of(signed)).signatures(url -> {
          fetched.add(url);
          return signature;
        }).build();
    assertInstanceOf(CheckResult.Available.class, viaUrl.check());
    assertEquals(List.of(installerUrl.resolve("App.exe.sig")), fetched);
    // A release without a hash fails before any signature is considered.
    var noHash = new Release(Version.of("2.0.0"), "", "", Optional.empty(),
        new Release.Installer("App.exe", installerUrl, installer.length, Optional.empty()), false);
    assertTrue(((CheckResult.Failed) AppUpdater.builder("App").currentVersion("1.0").folder(folder)
        .signedBy(keys[1]).source(() -> Optional.of(noHash)).build().check()).reason().contains("no SHA-256"));
    // A malformed key fails already in the builder, not at check time.
    assertThrows(IllegalArgumentException.class, () -> AppUpdater.builder("App").signedBy("not a key"));
  }

  @Test
  void downloadsResumesAndVerifies() throws Exception {
    manifest(manifestOf("2.0.0", ""));
    var updater = updater("1.0.0").build();
    var release = ((CheckResult.Available) updater.check()).release();
    var progress = new ArrayList<Long>();

    var file = updater.download(release, (done, total) -> progress.add(done));
    assertArrayEquals(installer, Files.readAllBytes(file));
    // Progress is reported at 0, after one 262144-byte step and at the end. The fresh download
    // sends no Range header.
    assertEquals(List.of(0L, 262144L, (long) installer.length), progress);
    assertEquals("null", ranges.get(ranges.size() - 1));

    // A second download of the verified file asks nothing.
    int asked = ranges.size();
    // The file already there and verified is returned as it is, with no request made.
    assertEquals(file, updater.download(release, Download.Progress.NONE));
    assertEquals(asked, ranges.size());

    // A part on disk is resumed with a 206; other installers go.
    Files.delete(file);
    // A 1000-byte part is resumed with "bytes=1000-", and an installer of an older version in the
    // folder is removed.
    Files.write(folder.resolve("App-2.0.0.exe.part"), java.util.Arrays.copyOf(installer, 1000));
    Files.write(folder.resolve("App-1.0.0.exe"), new byte[] {1});
    assertArrayEquals(installer, Files.readAllBytes(updater.download(release, Download.Progress.NONE)));
    assertEquals("bytes=1000-", ranges.get(ranges.size() - 1));
    assertFalse(Files.exists(folder.resolve("App-1.0.0.exe")));

    // A 200 answer to the range rewrites the part.
    Files.delete(file);
    Files.write(folder.resolve("App-2.0.0.exe.part"), new byte[2000]);
    // The server then ignores the range and answers 200, so the download must overwrite the 2000
    // zero bytes instead of appending to them.
    ignoreRanges = true;
    assertArrayEquals(installer, Files.readAllBytes(updater.download(release, Download.Progress.NONE)));
    ignoreRanges = false;

    // 416 starts over, when the size is not published.
    manifest(manifestOf("2.0.0", "").replace("\"size\":" + installer.length + ",", ""));
    var unsized = ((CheckResult.Available) updater.check()).release();
    Files.delete(file);
    Files.write(folder.resolve("App-2.0.0.exe.part"), new byte[installer.length + 10]);
    assertArrayEquals(installer, Files.readAllBytes(updater.download(unsized, Download.Progress.NONE)));
    assertEquals(List.of("bytes=" + (installer.length + 10) + "-", "null"), ranges.subList(ranges.size() - 2, ranges.size()));

    // A file that is not the published one is not kept.
    Files.delete(file);
    served.put("/App-2.0.0.exe", java.util.Arrays.copyOf(installer, installer.length));
    // Changing byte 5 breaks the hash. The download must throw and leave nothing in the folder
    // except state.properties.
    served.get("/App-2.0.0.exe")[5]++;
    assertThrows(IOException.class, () -> updater.download(release, Download.Progress.NONE));
    assertEquals(List.of(), Files.list(folder).filter(p -> !p.endsWith("state.properties")).toList());
  }

  @Test
  void opensTheInstallerOnLinuxAndMac() throws Exception {
    var started = new ArrayList<List<String>>();
    var file = Files.write(folder.resolve("app.deb"), new byte[] {1});
    // system replaces the command runner, so the command is recorded instead of run: xdg-open on
    // Linux and open on macOS, each with the absolute path.
    updater("1.0").system(Os.LINUX, started::add).build().open(folder.resolve("app.deb"));
    updater("1.0").system(Os.MAC, started::add).build().open(folder.resolve("app.deb"));
    assertEquals(List.of(List.of("xdg-open", file.toAbsolutePath().toString()),
        List.of("open", file.toAbsolutePath().toString())), started);
    assertThrows(IOException.class, () -> updater("1.0").system(Os.WINDOWS, started::add).build().open(file));
    assertThrows(IOException.class,
        () -> updater("1.0").system(Os.LINUX, started::add).build().open(folder.resolve("gone.deb")));
    // Windows and a missing file throw before any command is recorded, so only the two commands
    // above are recorded.
    assertEquals(2, started.size());
  }

  @Test
  void skippedVersionsAreRemembered() throws Exception {
    // Skipping 2.0 also matches 2.0.0 but not 2.0.1. The skip persists to a new updater on the
    // same folder, and the already downloaded installer of that version is deleted.
    Files.write(folder.resolve("App-2.0.0.exe"), new byte[] {1});
    var updater = updater("1.0").build();
    updater.skip(Version.of("2.0"));
    assertTrue(updater.isSkipped(Version.of("2.0.0")));
    assertFalse(updater.isSkipped(Version.of("2.0.1")));
    assertTrue(updater("1.0").build().isSkipped(Version.of("2.0.0")));
    assertFalse(Files.exists(folder.resolve("App-2.0.0.exe")));
  }
}
