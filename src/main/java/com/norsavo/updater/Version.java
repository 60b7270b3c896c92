package com.norsavo.updater;

import java.util.Arrays;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * A software version — plain, dependency-free, side-effect-free.
 *
 * <p>Reads the shapes people actually publish as release tags:
 *
 * <pre>
 *   2.1.1        2.1        v2.1.0        1.11.3        3        2.0.0-beta.2
 * </pre>
 *
 * Two realities this type is built around:
 *
 * <ol>
 *   <li><b>Numbers compare numerically, never as text.</b> {@code "2.10.0"}
 *       sorts <em>after</em> {@code "2.9.0"} as a number and before it as a
 *       string.</li>
 *   <li><b>A missing segment means zero</b> — {@code 2.1} and {@code 2.1.0}
 *       are the same version wearing different shoes.</li>
 * </ol>
 *
 * <p>Pre-release labels ({@code 2.0.0-beta.2}) sort <em>before</em> the final
 * release of the same number, per SemVer: a beta is not yet {@code 2.0.0}.
 * Build metadata ({@code +6}) is accepted and ignored, because a build number
 * is not a version.
 */
public final class Version implements Comparable<Version> {

    // Optional "v", 1-4 numeric segments (capping the count keeps the regex
    // linear — no catastrophic backtracking to worry about), optional
    // pre-release label, optional (ignored) build metadata.
    private static final Pattern SHAPE = Pattern.compile(
            "[vV]?(\\d{1,9}(?:\\.\\d{1,9}){0,3})(?:-([0-9A-Za-z.-]+))?(?:\\+[0-9A-Za-z.-]+)?");

    /**
     * Never ends in a zero segment unless only one segment is left: "2.1.0" is stored as [2, 1]
     * and "0.0" as [0]. This is what lets equals and hashCode compare the arrays directly.
     */
    private final int[] numbers;
    private final String preRelease; // "" for a final release

    private Version(int[] numbers, String preRelease) {
        this.numbers = numbers;
        this.preRelease = preRelease;
    }

    /** Parses a version string, or empty when {@code text} is not a version. */
    public static Optional<Version> parse(String text) {
        if (text == null) {
            return Optional.empty();
        }
        // Surrounding whitespace is stripped first, because matches() needs the whole string to
        // fit the shape.
        var matcher = SHAPE.matcher(text.strip());
        if (!matcher.matches()) {
            return Optional.empty();
        }
        // Each segment has at most nine digits, so parseInt cannot overflow: 999999999 is below
        // Integer.MAX_VALUE.
        int[] parts = Arrays.stream(matcher.group(1).split("\\."))
                .mapToInt(Integer::parseInt).toArray();
        // Drop trailing zeros: 2.1.0 and 2.1 must be the *same* array, or
        // equality and hashing contradict compareTo (which already treats a
        // missing segment as zero) and the Version stops being usable as a map
        // key. At least one segment is always kept.
        int kept = parts.length;
        while (kept > 1 && parts[kept - 1] == 0) {
            kept--;
        }
        // A version with no label stores "" rather than null, so every isEmpty check below is
        // safe.
        String preRelease = matcher.group(2) == null ? "" : matcher.group(2);
        return Optional.of(new Version(Arrays.copyOf(parts, kept), preRelease));
    }

    /** Parses a version string, throwing when it is not one — for constants you control. */
    public static Version of(String text) {
        // The text may be null here; the message then reads "Not a version: null".
        return parse(text).orElseThrow(() ->
                new IllegalArgumentException("Not a version: " + text));
    }

    /** Whether this version was released as a pre-release ({@code -beta}, {@code -rc.1}, …). */
    public boolean isPreRelease() {
        return !preRelease.isEmpty();
    }

    /** Whether this is a strictly newer release than {@code other}. */
    public boolean isNewerThan(Version other) {
        // other must not be null, because compareTo reads other.numbers.
        return this.compareTo(other) > 0;
    }

    @Override
    public int compareTo(Version other) {
        int length = Math.max(numbers.length, other.numbers.length);
        for (int i = 0; i < length; i++) {
            int mine = i < numbers.length ? numbers[i] : 0;
            int theirs = i < other.numbers.length ? other.numbers[i] : 0;
            if (mine != theirs) {
                return Integer.compare(mine, theirs);
            }
        }
        // Same numbers: a pre-release sorts before its own final release.
        if (preRelease.isEmpty() != other.preRelease.isEmpty()) {
            // Boolean.compare(false, true) is -1, so the side with a label comes first: 2.0.0-beta
            // against 2.0.0 gives -1.
            return Boolean.compare(preRelease.isEmpty(), other.preRelease.isEmpty());
        }
        // Only reached when both labels are set, or both are empty. Two empty labels split to [""]
        // each and compare as 0.
        return comparePreRelease(preRelease.split("\\."), other.preRelease.split("\\."));
    }

    /** SemVer's pre-release rules: numeric identifiers compare as numbers. */
    private static int comparePreRelease(String[] mine, String[] theirs) {
        for (int i = 0; i < Math.min(mine.length, theirs.length); i++) {
            // Only runs of one to nine digits count as numbers. Longer digit runs fall through to
            // text comparison.
            boolean myNumber = mine[i].matches("\\d{1,9}");
            boolean theirNumber = theirs[i].matches("\\d{1,9}");
            // Numeric identifiers compare by value, so beta.2 < beta.10. A numeric identifier
            // sorts before a text one, so 1 < alpha. Text compares by String.compareTo, which puts
            // uppercase before lowercase.
            int order = (myNumber && theirNumber)
                    ? Integer.compare(Integer.parseInt(mine[i]), Integer.parseInt(theirs[i]))
                    : (myNumber != theirNumber) ? (myNumber ? -1 : 1)
                    : mine[i].compareTo(theirs[i]);
            if (order != 0) {
                return order;
            }
        }
        // A longer set of identifiers is the later pre-release.
        return Integer.compare(mine.length, theirs.length);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Version version
                && Arrays.equals(numbers, version.numbers)
                && preRelease.equals(version.preRelease);
    }

    @Override
    public int hashCode() {
        // Agrees with equals only because parse strips trailing zeros.
        return 31 * Arrays.hashCode(numbers) + preRelease.hashCode();
    }

    /** Rebuilds the canonical spelling, padded to at least three segments. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < Math.max(3, numbers.length); i++) {
            if (i > 0) {
                text.append('.');
            }
            text.append(i < numbers.length ? numbers[i] : 0);
        }
        return preRelease.isEmpty() ? text.toString() : text.append('-').append(preRelease).toString();
    }
}
