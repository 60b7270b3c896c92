package com.norsavo.updater;

/**
 * The installer's dialect: the flags it is run with.
 *
 * <p>The jpackage flags are the default; a program packaged into something else names the flags of whatever it
 * was packaged into. None of the given flags asks the computer to be restarted.
 *
 * @param arguments the installer's own flags (its program path excluded)
 */
public record InstallerKind(java.util.List<String> arguments) {

  /** A jpackage installer: it shows its progress, nobody has to click through it. */
  public static final InstallerKind JPACKAGE = new InstallerKind(java.util.List.of("/passive", "/norestart"));

  /** An Inno Setup installer: it runs with no questions and no message boxes. */
  public static final InstallerKind INNO_SETUP =
      new InstallerKind(java.util.List.of("/SILENT", "/SUPPRESSMSGBOXES", "/NORESTART"));

  /** A wizard the updater cannot speak to: it is started with no flags and shows its screens to the user. */
  public static final InstallerKind WIZARD = new InstallerKind(java.util.List.of());

  public InstallerKind {
    // An immutable copy. List.copyOf throws on a null list or a null flag.
    arguments = java.util.List.copyOf(arguments);
  }

  /** The flags of an installer the constants do not describe. */
  public static InstallerKind withArguments(String... arguments) {
    // List.of throws on a null flag as well.
    return new InstallerKind(java.util.List.of(arguments));
  }
}
