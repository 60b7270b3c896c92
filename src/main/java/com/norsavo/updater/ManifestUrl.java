package com.norsavo.updater;

import com.norsavo.updater.internal.Http;
import com.norsavo.updater.internal.Json;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Where the newest version is read from: a JSON manifest fetched from an address.
 *
 * <p>The manifest gives {@code version}, {@code sha256} and {@code url}, which it must, and
 * may give {@code size}, {@code signature}, {@code minimum}, {@code title}, {@code notes}
 * and {@code page}. A manifest without a SHA-256 of its file is rejected.</p>
 */
public final class ManifestUrl implements ReleaseSource {

    private final URI address;
    private final GitHubReleases.Fetch fetch;

    /**
     * By default the manifest is fetched with Http.get.
     */
    ManifestUrl(URI address) {
        this(address, Http::get);
    }

    private ManifestUrl(URI address, GitHubReleases.Fetch fetch) {
        this.address = address;
        this.fetch = fetch;
    }

    /** A copy that fetches with {@code other}. */
    ManifestUrl fetchingWith(GitHubReleases.Fetch other) {
        return new ManifestUrl(address, other);
    }

    @Override
    public Optional<Release> latest() throws IOException {
        // Only the status and the body of the answer are used.
        Http.Text answer = fetch.get(address, Map.of("Accept", "application/json"));
        // 204 and 404 both mean that there is no release
        if (answer.status() == 204 || answer.status() == 404) {
            return Optional.empty();
        }
        // Any other status, a redirect among them, is a failure, not an empty answer.
        if (answer.status() != 200) {
            throw new IOException("The update server answered HTTP " + answer.status());
        }
        Map<String, Object> manifest;
        try {
            // A parse failure is turned into IOException, so callers deal with only one kind of
            // failure.
            manifest = Json.object(Json.parse(answer.body()));
        } catch (IllegalArgumentException notJson) {
            throw new IOException("The update manifest is not JSON: " + notJson.getMessage());
        }
        Version version = Version.parse(Json.text(manifest, "version"))
                .orElseThrow(() -> new IOException("The update manifest has no version"));
        // The hash is lowercased before the check, so uppercase hex is accepted and stored in
        // lowercase, as Release.Installer expects.
        String sha256 = Json.text(manifest, "sha256").toLowerCase(Locale.ROOT);
        if (!sha256.matches("[0-9a-f]{64}")) {
            // without the hash of the file it advertises there is no update
            throw new IOException("The update manifest has no SHA-256 of its file");
        }
        URI url = address(Json.text(manifest, "url"))
                .orElseThrow(() -> new IOException("The update manifest has no address of its file"));
        Http.requireSafe(url);
        String path = url.getPath() == null ? "" : url.getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String signature = Json.text(manifest, "signature").strip();
        Release.Installer installer = new Release.Installer(name, url,
                Json.number(manifest, "size", -1L), Optional.of(sha256),
                signature.isEmpty() ? Optional.empty() : Optional.of(signature), Optional.empty());
        // a minimum newer than the release itself is ignored
        Optional<Version> minimum = Version.parse(Json.text(manifest, "minimum"))
                .filter(oldest -> oldest.compareTo(version) <= 0);
        return Optional.of(new Release(version, Json.text(manifest, "title"),
                Json.text(manifest, "notes"), address(Json.text(manifest, "page")),
                installer, version.isPreRelease(), minimum));
    }

    /**
     * A blank or malformed address gives empty rather than throwing.
     */
    private static Optional<URI> address(String text) {
        if (text.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(URI.create(text.strip()));
        } catch (IllegalArgumentException notAnAddress) {
            return Optional.empty();
        }
    }
}
