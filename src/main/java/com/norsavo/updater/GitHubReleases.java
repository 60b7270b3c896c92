package com.norsavo.updater;

import com.norsavo.updater.internal.Http;
import com.norsavo.updater.internal.Json;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Gets versions from a GitHub repository's releases ({@code GET /repos/{owner}/{repo}/releases}).
 *
 * <p>The published version comes from the release's {@code tag_name}, and the installer is the release's first
 * uploaded asset whose name matches the glob given to {@link #asset}, or to {@link #assetFor} for the system
 * served: {@code *} stands for any run of characters, {@code ?} for one, and every other character for itself,
 * whatever the case. The default is {@code *.exe}. The pattern may also use {@code {arch}}, which stands for the
 * processor the program runs on.
 *
 * <p>Drafts are never offered, and a pre-release (marked as one on GitHub, or by its version,
 * {@link Version#isPreRelease}) only after {@link #includePreReleases}.
 *
 * <p>Only an installer served over HTTPS by {@code github.com} is taken, and the same holds for its signature, which
 * is the asset named like the installer with {@code .sig} appended. All the requests happen on the task asking,
 * never on the user interface's task.
 */
public final class GitHubReleases implements ReleaseSource {

  /**
   * One slash between letters, digits, "_", "." and "-", so the name cannot add path segments or a
   * query to the API address.
   */
  private static final Pattern REPOSITORY = Pattern.compile("[A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+");
  // A fixed API version, so that the shape of the responses does not change under the updater.
  private static final Map<String, String> HEADERS = Map.of(
      "Accept", "application/vnd.github+json",
      "X-GitHub-Api-Version", "2022-11-28");

  private final String repository;
  private final String assetGlob;
  private final Map<Os, String> assetGlobs;
  private final boolean preReleases;
  private final Fetch fetch;
  private final Os os;
  private final String arch;

  /** The releases of the GitHub repository {@code owner/name}. */
  GitHubReleases(String repository) {
    this(repository, "*.exe", Map.of(), false, Http::get, Os.current(), Os.arch());
  }

  private GitHubReleases(
      String repository,
      String assetGlob,
      Map<Os, String> assetGlobs,
      boolean preReleases,
      Fetch fetch,
      Os os,
      String arch) {
    if (repository == null || !REPOSITORY.matcher(repository).matches()) {
      throw new IllegalArgumentException("Not an owner/name repository: " + repository);
    }
    this.repository = repository;
    this.assetGlob = assetGlob;
    // Copied, so a later change to the caller's map cannot reach this instance.
    this.assetGlobs = Map.copyOf(assetGlobs);
    this.preReleases = preReleases;
    this.fetch = fetch;
    this.os = os;
    this.arch = arch;
  }

  /** The glob the installer's name must match; matching ignores case. */
  public GitHubReleases asset(String assetGlob) {
    return new GitHubReleases(repository, assetGlob, assetGlobs, preReleases, fetch, os, arch);
  }

  /**
   * The glob the installer's name must match on {@code system}, in place of the
   * {@link #asset generic glob}. It may use {@code {arch}} like the generic one.
   */
  public GitHubReleases assetFor(Os system, String glob) {
    // A fresh map, so the instance this one is derived from keeps its globs.
    Map<Os, String> globs = new EnumMap<>(Os.class);
    globs.putAll(assetGlobs);
    globs.put(system, glob);
    return new GitHubReleases(repository, assetGlob, globs, preReleases, fetch, os, arch);
  }

  /** Whether pre-releases are offered too; off by default. */
  public GitHubReleases includePreReleases(boolean preReleases) {
    return new GitHubReleases(repository, assetGlob, assetGlobs, preReleases, fetch, os, arch);
  }

  // The transport as a seam: there is no repository to be acquainted with in a test.
  GitHubReleases fetchingWith(Fetch newFetch) {
    return new GitHubReleases(repository, assetGlob, assetGlobs, preReleases, newFetch, os, arch);
  }

  // What is being served, so that a check under a foreign system can be asked for.
  GitHubReleases onSystem(Os system, String processor) {
    return new GitHubReleases(repository, assetGlob, assetGlobs, preReleases, fetch, system, processor);
  }

  @Override
  public java.util.Optional<Release> latest() throws IOException {
    // Only the first page, 30 releases, is read. A release beyond it is never seen.
    var url = URI.create("https://api.github.com/repos/" + repository + "/releases?per_page=30");
    var response = fetch.get(url, HEADERS);
    if (response.status() != 200) {
      throw new IOException("GitHub answered HTTP " + response.status() + " for " + repository);
    }
    Object releases;
    try {
      releases = Json.parse(response.body());
    } catch (IllegalArgumentException notJson) {
      throw new IOException("GitHub's answer is not a list of releases: " + notJson.getMessage());
    }
    var pattern =
        glob(assetGlobs.getOrDefault(os, assetGlob).replace("{arch}", arch));
    Release newest = null;
    // Every version a release demands is collected while looking for the newest release:
    // whether a newer one is offered must never depend on the order the releases come in.
    var demands = new ArrayList<Version>();
    for (var raw : Json.array(releases)) {
      var release = Json.object(raw);
      var version = Version.parse(Json.text(release, "tag_name"));
      var preRelease = Json.flag(release, "prerelease")
          || version.map(Version::isPreRelease).orElse(false);
      if (version.isEmpty() || Json.flag(release, "draft") || (preRelease && !preReleases)) {
        continue;
      }
      var notes = Json.text(release, "body");
      // Collected before the installer test: a release with no installer for this system still
      // makes its demand.
      if (Release.REQUIRED_MARK.matcher(notes).find()) {
        demands.add(version.get());
      }
      var installer = installer(release, pattern);
      if (installer.isEmpty()) {
        // No installer for this system: the release is not offered.
        continue;
      }
      // The highest version wins, whatever position it has in the list.
      if (newest == null || version.get().isNewerThan(newest.version())) {
        newest =
            new Release(
                version.get(),
                Json.text(release, "name"),
                notes,
                page(Json.text(release, "html_url")),
                installer.get(),
                preRelease);
      }
    }
    if (newest == null) {
      return java.util.Optional.empty();
    }
    // The highest demanded version not above the offered one.
    var offered = newest.version();
    // Demands 1.2 and 2.0 with 1.5 offered give 1.2. A demand above the offer cannot be met by
    // installing it.
    var minimum =
        demands.stream()
            .filter(demand -> demand.compareTo(offered) <= 0)
            .max(Comparator.naturalOrder());
    return java.util.Optional.of(
        new Release(
            newest.version(),
            newest.title(),
            newest.notes(),
            newest.page(),
            newest.installer(),
            newest.preRelease(),
            minimum));
  }

  // The release's first uploaded asset matching the pattern and served over HTTPS by github.com.
  private static java.util.Optional<Release.Installer> installer(Map<String, Object> release, Pattern pattern) {
    for (var rawAsset : Json.array(release.get("assets"))) {
      Map<String, Object> asset = Json.object(rawAsset);
      var name = Json.text(asset, "name");
      var state = Json.text(asset, "state");
      // An asset with no state is taken like an uploaded one.
      if (pattern.matcher(name).matches() && (state.isEmpty() || state.equals("uploaded"))) {
        URI url;
        try {
          url = URI.create(Json.text(asset, "browser_download_url"));
        } catch (IllegalArgumentException notAnAddress) {
          continue;
        }
        if ("https".equalsIgnoreCase(url.getScheme()) && "github.com".equalsIgnoreCase(url.getHost())) {
          var digest = Json.text(asset, "digest").toLowerCase(Locale.ROOT);
          // Only "sha256:" followed by 64 hex digits gives a hash. Otherwise Download checks the
          // size alone.
          var sha256 =
              digest.matches("sha256:[0-9a-f]{64}")
                  ? java.util.Optional.of(digest.substring("sha256:".length()))
                  : java.util.Optional.<String>empty();
          return java.util.Optional.of(new Release.Installer(
              name,
              url,
              Json.number(asset, "size", -1),
              sha256,
              // No inline signature here; a detached one is its own asset.
              java.util.Optional.empty(),
              assetUrl(release, name + ".sig")));
        }
      }
    }
    return java.util.Optional.empty();
  }

  // Same rule as the installer's: only an uploaded asset served over HTTPS by github.com.
  private static java.util.Optional<URI> assetUrl(Map<String, Object> release, String wanted) {
    for (var rawAsset : Json.array(release.get("assets"))) {
      Map<String, Object> asset = Json.object(rawAsset);
      var state = Json.text(asset, "state");
      if (Json.text(asset, "name").equalsIgnoreCase(wanted)
          && (state.isEmpty() || state.equals("uploaded"))) {
        try {
          var url = URI.create(Json.text(asset, "browser_download_url"));
          if ("https".equalsIgnoreCase(url.getScheme()) && "github.com".equalsIgnoreCase(url.getHost())) {
            return java.util.Optional.of(url);
          }
        } catch (IllegalArgumentException ignored) {
          // Not an address: look at the next asset.
        }
      }
    }
    return java.util.Optional.empty();
  }

  private static java.util.Optional<URI> page(String value) {
    try {
      var url = URI.create(value);
      // A page that is not HTTPS is dropped, not shown.
      return "https".equalsIgnoreCase(url.getScheme()) ? java.util.Optional.of(url) : java.util.Optional.empty();
    } catch (IllegalArgumentException notAnAddress) {
      return java.util.Optional.empty();
    }
  }

  // A minimal glob: * is any run of characters, ? is one, every other character stands for itself.
  static Pattern glob(String glob) {
    var regex = new StringBuilder();
    for (var character : glob.toCharArray()) {
      switch (character) {
        case '*' -> regex.append(".*");
        case '?' -> regex.append('.');
        // Quoted one character at a time, so "." or "+" in a name matches only itself.
        default -> regex.append(Pattern.quote(String.valueOf(character)));
      }
    }
    // UNICODE_CASE makes the case-insensitive match cover letters beyond ASCII.
    return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
  }

  /** The request, injected so that it can be replaced; {@link Http#get} by default. */
  @FunctionalInterface
  interface Fetch {

    Http.Text get(URI url, Map<String, String> headers) throws IOException;
  }
}
