package com.norsavo.updater.internal;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The small HTTP client the updater needs.
 *
 * <p>Two request shapes:</p>
 * <ul>
 *   <li>{@link #get} &ndash; a small amount of text. The bounded read stands
 *       guard against an answer that is far larger than expected.</li>
 *   <li>{@link #download} &ndash; one download of unknown size, optionally
 *       resuming at an offset. Redirects are followed.</li>
 * </ul>
 */
public final class Http {

    private static final int CONNECT_TIMEOUT = 15_000;
    private static final int READ_TIMEOUT = 60_000;

    /** How much text a small request may bring back. */
    private static final int MAX_TEXT_BYTES = 8 * 1024 * 1024;

    private static final String AGENT = "desktop-updater";

    /** The interesting part of a {@code 206} answer's {@code Content-Range}: the offset it starts at. */
    private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-\\d+/(?:\\d+|\\*)");

    private Http() {}

    /** A text answer: its status and whatever it said. */
    public record Text(int status, String body) {}

    /** A download, still unread: its status, the offset it really starts at, and how long it is. */
    public record Body(int status, long rangeStart, long length, InputStream stream) {}

    /** Just read the answer to a small request. */
    public static Text get(URI uri, Map<String, String> headers) throws IOException {
        // The connection is always disconnected in the finally below, even when reading fails.
        HttpURLConnection connection = open(uri, headers);
        try {
            int status = connection.getResponseCode();
            // Only a 200 has its body read. Any other status, 206 included, comes back with an
            // empty body so the caller sees just the status.
            if (status != HttpURLConnection.HTTP_OK) {
                return new Text(status, "");
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[16 * 1024];
                for (int read; (read = in.read(buffer)) >= 0; ) {
                    bytes.write(buffer, 0, read);
                    // The check runs after each write, so up to one buffer (16 KiB) past the limit
                    // is held before this throws.
                    if (bytes.size() > MAX_TEXT_BYTES) {
                        throw new IOException("The answer is larger than " + MAX_TEXT_BYTES + " bytes");
                    }
                }
                // Bytes that are not valid UTF-8 become replacement characters instead of failing.
                return new Text(status, bytes.toString(StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Start one download, resuming at {@code from} (0 starts at the beginning).
     *
     * <p>An answer with a status of 400 or above comes back with an empty
     * stream; closing the stream disconnects.</p>
     */
    public static Body download(URI uri, long from) throws IOException {
        HttpURLConnection connection = open(uri, Map.of("Accept", "application/octet-stream"));
        try {
            if (from > 0) {
                // This must be set before getResponseCode, which sends the request. At offset 0 no
                // Range is sent, so a full 200 answer is expected.
                connection.setRequestProperty("Range", "bytes=" + from + "-");
            }
            int status = connection.getResponseCode();
            // This stays -1 when there is no Content-Range or it is not in the form "bytes
            // a-b/total". For example, "bytes 1000-1999/2000" gives 1000.
            long rangeStart = -1;
            String range = connection.getHeaderField("Content-Range");
            if (range != null) {
                Matcher matcher = RANGE.matcher(range.strip());
                if (matcher.matches()) {
                    // More digits than a long holds throw NumberFormatException, which the catch
                    // below turns into a disconnect.
                    rangeStart = Long.parseLong(matcher.group(1));
                }
            }
            // getInputStream throws for error statuses, so those get an empty stream and the
            // status is left to the caller.
            InputStream stream = status >= 400 ? InputStream.nullInputStream() : connection.getInputStream();
            // The length is -1 when the server sends none. The connection now belongs to the
            // returned stream and is released only by closing it.
            return new Body(status, rangeStart, connection.getContentLengthLong(),
                    new FilterInputStream(stream) {
                        @Override
                        public void close() throws IOException {
                            try {
                                super.close();
                            } finally {
                                // This runs even if closing the stream fails.
                                connection.disconnect();
                            }
                        }
                    });
        } catch (IOException | RuntimeException failure) {
            // No Body was handed out, so nothing else would release the connection.
            connection.disconnect();
            throw failure;
        }
    }

    private static HttpURLConnection open(URI uri, Map<String, String> headers) throws IOException {
        // The address is checked before any connection is opened.
        requireSafe(uri);
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setInstanceFollowRedirects(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", AGENT);
        // These are applied after the default agent, so a caller's User-Agent replaces it.
        headers.forEach(connection::setRequestProperty);
        return connection;
    }

    /** Only HTTPS is accepted, and plain HTTP only to the local machine. */
    public static void requireSafe(URI uri) throws IOException {
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // A relative address has no scheme, and something like "file:/x" has no host.
        if (host == null || scheme == null) {
            throw new IOException("Not an address: " + uri);
        }
        // These are exact, case-sensitive matches. getHost keeps the brackets on an IPv6 literal,
        // and no other loopback address counts.
        boolean loopback = host.equals("localhost") || host.equals("127.0.0.1") || host.equals("[::1]");
        if (!scheme.equalsIgnoreCase("https") && !(scheme.equalsIgnoreCase("http") && loopback)) {
            throw new IOException("Only HTTPS addresses are used: " + uri);
        }
    }
}
