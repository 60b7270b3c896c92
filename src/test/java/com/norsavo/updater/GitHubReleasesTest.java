package com.norsavo.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavo.updater.internal.Http;
import java.net.URI;
import java.util.Optional;
import org.junit.jupiter.api.Test;

class GitHubReleasesTest {

  private static final String SHA = "ab".repeat(32);

  private static String asset(String tag, String name) {
    return "{\"name\":\"" + name + "\",\"state\":\"uploaded\",\"size\":1234,\"digest\":\"sha256:" + SHA.toUpperCase()
        + "\",\"browser_download_url\":\"https://github.com/o/r/releases/download/" + tag + "/" + name + "\"}";
  }

  private static String release(String tag, String flags, String body, String... assets) {
    return "{\"tag_name\":\"" + tag + "\",\"name\":\"Release " + tag + "\",\"body\":\"" + body + "\","
        + "\"html_url\":\"https://github.com/o/r/releases/tag/" + tag + "\"" + flags
        + ",\"assets\":[" + String.join(",", assets) + "]}";
  }

  private static GitHubReleases answering(int status, String... releases) {
    return ReleaseSource.github("o/r")
        .fetchingWith((url, headers) -> {
          assertEquals(URI.create("https://api.github.com/repos/o/r/releases?per_page=30"), url);
          return new Http.Text(status, "[" + String.join(",", releases) + "]");
        })
        .onSystem(Os.WINDOWS, "x64");
  }

  private static final String[] RELEASES = {
    release("v1.2.0", "", "Fixes <!-- update: required -->", asset("v1.2.0", "App-1.2.0-x64.exe")),
    release("v2.0.0", "", "## New", asset("v2.0.0", "App-2.0.0-arm64.exe"), asset("v2.0.0", "App-2.0.0-x64.exe"),
        asset("v2.0.0", "App-2.0.0-x64.exe.sig"), asset("v2.0.0", "app_2.0.0_amd64.deb")),
    release("v1.9.0", "", "", asset("v1.9.0", "App-1.9.0-x64.exe")),
    release("v3.0.0", ",\"draft\":true", "", asset("v3.0.0", "App-3.0.0-x64.exe")),
    release("v2.1.0", ",\"prerelease\":true", "", asset("v2.1.0", "App-2.1.0-x64.exe")),
    release("v2.2.0-beta.1", "", "<!-- update: required -->", asset("v2.2.0-beta.1", "App-2.2.0-beta.1-x64.exe")),
  };

  @Test
  void offersTheHighestReleaseWithItsInstallerAndMinimum() throws Exception {
    var release = answering(200, RELEASES).asset("App-*-{arch}.exe").latest().orElseThrow();
    assertEquals(Version.of("2.0.0"), release.version());
    assertEquals("Release v2.0.0", release.title());
    assertEquals("## New", release.notes());
    assertEquals(Optional.of(URI.create("https://github.com/o/r/releases/tag/v2.0.0")), release.page());
    assertEquals("App-2.0.0-x64.exe", release.installer().name());
    assertEquals(1234, release.installer().size());
    assertEquals(Optional.of(SHA), release.installer().sha256());
    assertEquals(Optional.of(URI.create("https://github.com/o/r/releases/download/v2.0.0/App-2.0.0-x64.exe.sig")),
        release.installer().signatureUrl());
    // 1.2.0 is marked required; the beta's demand lies above the offer and is ignored.
    assertEquals(Optional.of(Version.of("1.2.0")), release.minimum());
    assertTrue(release.isRequiredFor(Version.of("1.1")));
  }

  @Test
  void preReleasesOnlyWhenAskedForAndGlobsPerSystem() throws Exception {
    var withBetas = answering(200, RELEASES).asset("App-*-{arch}.exe").includePreReleases(true);
    var beta = withBetas.latest().orElseThrow();
    assertEquals(Version.of("2.2.0-beta.1"), beta.version());
    assertTrue(beta.preRelease());
    assertEquals(Optional.of(Version.of("2.2.0-beta.1")), beta.minimum());

    var arm = answering(200, RELEASES).asset("App-*-{arch}.exe").onSystem(Os.WINDOWS, "arm64").latest();
    assertEquals("App-2.0.0-arm64.exe", arm.orElseThrow().installer().name());
    var linux = answering(200, RELEASES).assetFor(Os.LINUX, "*_AMD64.deb").onSystem(Os.LINUX, "x64").latest();
    assertEquals("app_2.0.0_amd64.deb", linux.orElseThrow().installer().name());
    assertEquals(Optional.empty(), answering(200, RELEASES).asset("*.msi").latest());
  }

  @Test
  void installersNotUploadedOrNotOnGitHubAreNotTaken() throws Exception {
    var elsewhere = asset("v2.0.0", "App.exe").replace("https://github.com", "https://example.com");
    var pending = asset("v2.0.0", "App.exe").replace("uploaded", "new");
    assertEquals(Optional.empty(), answering(200, release("v2.0.0", "", "", elsewhere, pending)).latest());
  }

  @Test
  void failuresEndAsFailed() {
    for (var source : new ReleaseSource[] {answering(403, RELEASES), answering(200, "oops")}) {
      var result = AppUpdater.builder("App").currentVersion("1.0.0").source(source).build().check();
      assertInstanceOf(CheckResult.Failed.class, result);
      assertTrue(((CheckResult.Failed) result).reason().startsWith("IOException: GitHub"), result.toString());
    }
  }
}
