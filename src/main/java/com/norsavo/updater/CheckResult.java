package com.norsavo.updater;

/** What checking for an update came up with. */
public sealed interface CheckResult
    permits CheckResult.Available,
        CheckResult.UpToDate,
        CheckResult.NotInstalled,
        CheckResult.Failed {

  /**
   * A newer version is published.
   *
   * @param release what is published
   * @param current the version installed
   * @param required whether the update must be installed before the program runs ({@link Release#isRequiredFor(Version)})
   */
  record Available(Release release, Version current, boolean required) implements CheckResult {}

  /** This version is the newest published. */
  record UpToDate(Version current) implements CheckResult {}

  /** The running code is not an installed version (started from the IDE), so there is nothing to update. */
  record NotInstalled() implements CheckResult {}

  /**
   * Checking did not work out: the source is unreachable, malformed or some other I/O or runtime error occurred.
   * The updater never surfaces such conditions as exceptions, so a transient network failure cannot crash the
   * host program; it yields this result instead.
   *
   * @param reason a human-readable reason for the failure (typically the exception class and its message)
   */
  record Failed(String reason) implements CheckResult {}
}
