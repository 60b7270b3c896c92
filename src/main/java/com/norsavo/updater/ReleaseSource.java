package com.norsavo.updater;

import java.io.IOException;
import java.net.URI;
import java.util.Optional;

/**
 * Where the newest release is asked for.
 */
@FunctionalInterface
public interface ReleaseSource {

    /**
     * The newest release, or empty when the source has none; an empty answer is not a
     * failure.
     */
    Optional<Release> latest() throws IOException;

    /** GitHub releases of {@code owner/repo}. */
    static GitHubReleases github(String repository) {
        // The repository text is passed on unchecked.
        return new GitHubReleases(repository);
    }

    /**
     * A JSON manifest fetched from {@code url}.
     */
    static ManifestUrl manifest(String url) {
        // URI.create throws IllegalArgumentException for a malformed address here, when the source
        // is made, not when it is first fetched.
        return new ManifestUrl(URI.create(url));
    }
}
