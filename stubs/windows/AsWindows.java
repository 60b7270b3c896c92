// Stand-in for running on Windows, which this Linux machine is not. It is no part of the library:
// JavaFX, and the JDK's process and socket classes, choose their pieces for the system named by
// os.name once, when they are first loaded, and have none for Windows here, so -Dos.name="Windows 11"
// cannot be given on the command line of a JavaFX program. This loads those classes for Linux, then
// sets os.name to Windows 11 and starts the Java source file it is handed (the example), so the
// updater takes the Windows path; its PowerShell is the stand-in beside this file, found through PATH.
//
//   java --add-exports jdk.compiler/com.sun.tools.javac.launcher=ALL-UNNAMED <options> \
//        stubs/windows/AsWindows.java example/UpdateExample.java <arguments>

public class AsWindows {

    public static void main(String[] args) throws Throwable {
        Class.forName("com.sun.javafx.PlatformUtil");
        Class.forName("java.lang.ProcessImpl");
        // Discarded output goes to /dev/null, not to a file named NUL.
        Class.forName("java.lang.ProcessBuilder$Redirect");
        Class.forName("sun.nio.ch.Net");
        System.setProperty("os.name", "Windows 11");
        com.sun.tools.javac.launcher.Main.main(args);
    }
}
