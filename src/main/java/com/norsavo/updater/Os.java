package com.norsavo.updater;

import java.util.Locale;

/**
 * The running operating system and CPU architecture.
 */
public enum Os {
    WINDOWS,
    LINUX,
    MAC,
    OTHER;

    /** The operating system this runs on. */
    public static Os current() {
        return of(System.getProperty("os.name"));
    }

    /**
     * The CPU architecture, normalised: Java's names {@code amd64} and {@code aarch64} become
     * {@code x64} and {@code arm64}.
     */
    public static String arch() {
        return archOf(System.getProperty("os.arch"));
    }

    /** The operating system for {@code osName}, as given by {@code os.name}. */
    static Os of(String osName) {
        // A missing os.name gives OTHER.
        String name = osName == null ? "" : osName.toLowerCase(Locale.ROOT);
        // Mac is tested first. Only a name that starts with "win" is Windows, so "darwin" cannot
        // match it.
        if (name.contains("mac") || name.contains("darwin")) return MAC;
        if (name.startsWith("win")) return WINDOWS;
        if (name.contains("linux") || name.contains("nux")) return LINUX;
        return OTHER;
    }

    /** The architecture for {@code osArch}, as given by {@code os.arch}, normalised as above. */
    static String archOf(String osArch) {
        // Other names are kept as they are, lowercased: "x86" stays "x86", and "X86_64" becomes
        // "x64".
        String arch = osArch == null ? "" : osArch.toLowerCase(Locale.ROOT);
        return switch (arch) {
            case "amd64", "x86_64", "x64" -> "x64";
            case "aarch64", "arm64" -> "arm64";
            default -> arch;
        };
    }
}
