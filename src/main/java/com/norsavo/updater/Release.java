package com.norsavo.updater;

import java.net.URI;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * A published release.
 *
 * @param version    the version it brings
 * @param title      a short title, if the source gives one
 * @param notes      the notes, without HTML comments
 * @param page       a page that shows the release, if there is one
 * @param installer  the file to download
 * @param preRelease whether the release is a pre-release
 * @param minimum    the oldest version that may go without this update, if there is one
 */
public record Release(Version version, String title, String notes,
                      Optional<URI> page, Installer installer, boolean preRelease,
                      Optional<Version> minimum) {

    /**
     * A file to download. {@code size} is {@code -1} when the source does not give a size;
     * {@code sha256} is the file's hash in lowercase hex, when the source gives one.
     * {@code signature} is the publisher's signature of the file, when there is one, and
     * {@code signatureUrl} is where a signature can be fetched from.
     */
    public record Installer(String name, URI url, long size, Optional<String> sha256,
                            Optional<String> signature, Optional<URI> signatureUrl) {

        /**
         * A null signature or signatureUrl becomes empty, so callers never need to check for null.
         */
        public Installer {
            signature = signature == null ? Optional.empty() : signature;
            signatureUrl = signatureUrl == null ? Optional.empty() : signatureUrl;
        }

        /** An installer with no signature. */
        public Installer(String name, URI url, long size, Optional<String> sha256) {
            this(name, url, size, sha256, Optional.empty(), Optional.empty());
        }
    }

    /** The marker in release notes that marks an update as required. */
    public static final Pattern REQUIRED_MARK = Pattern.compile(
            "<!--\\s*update\\s*:\\s*required\\s*-->", Pattern.CASE_INSENSITIVE);

    /**
     * The match is lazy, so "a <!--x--> b <!--y--> c" keeps " b ". DOTALL lets a comment span
     * several lines.
     */
    private static final Pattern HTML_COMMENT = Pattern.compile("<!--.*?-->", Pattern.DOTALL);

    /**
     * Because the notes lose their HTML comments here, REQUIRED_MARK must be looked for in the
     * text before a Release is built. A null title or minimum becomes empty.
     */
    public Release {
        title = title == null ? "" : title;
        // HTML comments, markers among them, are left out of the notes
        notes = notes == null ? "" : HTML_COMMENT.matcher(notes).replaceAll("").strip();
        minimum = minimum == null ? Optional.empty() : minimum;
    }

    /**
     * A release without a minimum version.
     */
    public Release(Version version, String title, String notes,
                   Optional<URI> page, Installer installer, boolean preRelease) {
        this(version, title, notes, page, installer, preRelease, Optional.empty());
    }

    /**
     * Whether {@code running} is older than the minimum version, so that this update is
     * required for it.
     */
    public boolean isRequiredFor(Version running) {
        // Only a version strictly older is required. With minimum 2.0, 1.9 is required and 2.0 is
        // not.
        return minimum.isPresent() && running.compareTo(minimum.get()) < 0;
    }
}
