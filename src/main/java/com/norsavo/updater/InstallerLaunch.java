package com.norsavo.updater;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Applies a downloaded update, on Windows. The installer is handed to a PowerShell script
 * which waits for the program to close, runs the installer, then starts the program again.
 */
public final class InstallerLaunch {

    /**
     * How long the PowerShell script waits for each process to close before it checks
     * whether the process is still running.
     */
    static final int CLOSE_TIMEOUT_SECONDS = 120;

    private final Starter starter;

    public InstallerLaunch() {
        // Output and errors are discarded because nothing reads them, and an unread pipe could
        // fill and stall the script. The script keeps its own log instead.
        this(command -> new ProcessBuilder(command)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start());
    }

    /**
     * @param starter starts the script's command
     */
    public InstallerLaunch(Starter starter) {
        this.starter = starter;
    }

    /**
     * Whether this run time can apply an update at all: on Windows only.
     */
    public static boolean isSupported() {
        return Os.current() == Os.WINDOWS;
    }

    /**
     * Writes the applying script and starts it, then returns at once; the program is then
     * to close, so the installation can run.
     *
     * @param installer the downloaded installer
     * @param kind      which installer it is, giving its arguments; a {@code .msi} is run
     *                  through {@code msiexec.exe /i}
     * @param relaunch  the program to start again once the installation has ended, if any
     * @param folder    where the script and its log go
     */
    public void start(Path installer, InstallerKind kind, Optional<Path> relaunch, Path folder) throws IOException {
        if (!isSupported()) {
            throw new IOException("Installing an update is done on Windows only");
        }
        // Checked here, before the script is written, so that a missing installer fails in the
        // caller rather than only in the log.
        if (!Files.isRegularFile(installer)) {
            throw new IOException("The installer is not there: " + installer);
        }
        Files.createDirectories(folder);
        // The script is written into the given folder; an earlier script there is replaced, since
        // newOutputStream truncates an existing file.
        Path script = folder.resolve("apply-update.ps1");
        Path log = folder.resolve("update.log");
        // The process ids are taken now, in this process, since the script runs after it and
        // cannot ask for them.
        String text = script(processesToWaitFor(), installer.toAbsolutePath(), kind,
                relaunch.map(Path::toAbsolutePath), log.toAbsolutePath());
        try (OutputStream out = Files.newOutputStream(script)) {
            // Windows PowerShell does not read a script without a UTF-8 byte order mark as UTF-8
            out.write(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF });
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // This returns without waiting. The caller must then exit, because the script waits at
        // most CLOSE_TIMEOUT_SECONDS for each process and then ends with exit 1 without
        // installing.
        starter.start(command(script));
    }

    /** The command that runs the script with Windows PowerShell. */
    static List<String> command(Path script) {
        // the absolute path rather than the bare name: PATH is whatever the user left it
        String root = System.getenv("SystemRoot");
        // With SystemRoot missing or blank, the bare name is used and found through PATH.
        String powershell = root == null || root.isBlank()
                ? "powershell.exe"
                : Path.of(root, "System32", "WindowsPowerShell", "v1.0", "powershell.exe").toString();
        return List.of(powershell, "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass",
                "-WindowStyle", "Hidden", "-File", script.toAbsolutePath().toString());
    }

    /**
     * What is to end before the installation runs: the program itself, and, when the program
     * was started by its jpackage launcher, that launcher too.
     */
    static List<Long> processesToWaitFor() {
        ProcessHandle self = ProcessHandle.current();
        List<Long> processes = new ArrayList<>();
        processes.add(self.pid());
        String launcher = System.getProperty("jpackage.app-path");
        Optional<ProcessHandle> parent = self.parent();
        // The parent is awaited only when the jpackage property names its command; any other
        // parent, such as a shell, is left running.
        if (launcher != null && !launcher.isBlank() && parent.isPresent()) {
            Optional<String> parentCommand = parent.get().info().command();
            if (parentCommand.isPresent() && samePath(parentCommand.get(), launcher)) {
                processes.add(parent.get().pid());
            }
        }
        return processes;
    }

    /**
     * The names of other programs running from the launcher's folder, sorted and without
     * repeats. A command that cannot be read counts for nothing.
     */
    static List<String> runningAlongside() {
        String launcher = System.getProperty("jpackage.app-path");
        if (launcher == null || launcher.isBlank()) {
            return List.of();
        }
        Path folder;
        try {
            // Path.of throws InvalidPathException, a RuntimeException, for a path it cannot read.
            folder = Path.of(launcher).toAbsolutePath().normalize().getParent();
        } catch (RuntimeException unreadable) {
            return List.of();
        }
        if (folder == null) {
            return List.of();
        }
        // The program and its launcher are left out, so they are never reported as running
        // alongside themselves.
        List<Long> own = processesToWaitFor();
        return ProcessHandle.allProcesses()
                .filter(process -> !own.contains(process.pid()))
                .map(process -> process.info().command().orElse(""))
                .filter(command -> inside(folder, command))
                .map(InstallerLaunch::programName)
                .distinct()
                .sorted()
                .toList();
    }

    /** Whether {@code command} is a program under {@code folder}. */
    static boolean inside(Path folder, String command) {
        if (command == null || command.isBlank()) {
            return false;
        }
        try {
            String base = folder.toAbsolutePath().normalize().toString().toLowerCase(Locale.ROOT);
            String path = Path.of(command).toAbsolutePath().normalize().toString().toLowerCase(Locale.ROOT);
            // The separator is appended so that C:\App does not match C:\App2\tool.exe, and the
            // folder itself does not count as inside. Both sides are lowercased, so case is
            // ignored.
            return path.startsWith(base + File.separator);
        } catch (RuntimeException unreadable) {
            return false;
        }
    }

    /** The name a program has in a message: {@code appdaemon.exe} becomes {@code appdaemon}. */
    static String programName(String command) {
        // With no separator, lastIndexOf gives -1 and the whole text is kept. For example,
        // C:\App\appdaemon.exe gives appdaemon, and Tool.EXE gives Tool.
        String name = command.substring(Math.max(command.lastIndexOf('/'), command.lastIndexOf('\\')) + 1);
        return name.toLowerCase(Locale.ROOT).endsWith(".exe") ? name.substring(0, name.length() - 4) : name;
    }

    private static boolean samePath(String one, String other) {
        try {
            return Path.of(one).toAbsolutePath().normalize().toString()
                    .equalsIgnoreCase(Path.of(other).toAbsolutePath().normalize().toString());
        } catch (RuntimeException unreadable) {
            return false;
        }
    }

    /**
     * The applying script: wait for the program to close, run the installer, and start the
     * program again.
     */
    static String script(List<Long> waitFor, Path installer, InstallerKind kind, Optional<Path> relaunch, Path log) {
        // Whether msiexec is used depends only on the file name, not on kind.
        boolean msi = installer.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".msi");
        List<String> arguments = new ArrayList<>();
        if (msi) {
            arguments.add("/i");
            // After /i comes the installer's path, and then the arguments of kind.
            arguments.add(installer.toString());
        }
        arguments.addAll(kind.arguments());
        String commandLine = arguments.stream()
                .map(InstallerLaunch::argument)
                .collect(Collectors.joining(" "));
        // The ids are joined as "1234, 5678" into a PowerShell array; an empty list gives @() and
        // nothing is awaited.
        String pids = waitFor.stream().map(String::valueOf).collect(Collectors.joining(", "));
        // Every value put into the script goes through literal, so a $ or a quote in a path is not
        // read as code. A Wait-Process error is swallowed, whether the process is already gone or
        // the wait timed out; the second loop alone decides whether to go on. An empty relaunch is
        // false in PowerShell, so nothing is started.
        return String.join("\r\n",
                "# Written by desktop-updater. Installs a downloaded update once the program has closed.",
                "$log = " + literal(log.toString()),
                "function Write-Log([string]$message) {",
                "    try {",
                "        Add-Content -LiteralPath $log -Encoding UTF8 -Value ('{0:yyyy-MM-dd HH:mm:ss} {1}' -f (Get-Date), $message)",
                "    } catch { }",
                "}",
                "$waitFor = @(" + pids + ")",
                "foreach ($id in $waitFor) {",
                "    try { Wait-Process -Id $id -Timeout " + CLOSE_TIMEOUT_SECONDS + " -ErrorAction Stop } catch { }",
                "}",
                "foreach ($id in $waitFor) {",
                "    if (Get-Process -Id $id -ErrorAction SilentlyContinue) {",
                "        Write-Log \"The program (process $id) is still running; the update was not installed.\"",
                "        exit 1",
                "    }",
                "}",
                "$installer = " + literal(msi ? "msiexec.exe" : installer.toString()),
                "$arguments = " + literal(commandLine),
                "Write-Log \"Starting $installer $arguments\"",
                "try {",
                "    if ($arguments) {",
                "        $process = Start-Process -FilePath $installer -ArgumentList $arguments -Wait -PassThru",
                "    } else {",
                "        $process = Start-Process -FilePath $installer -Wait -PassThru",
                "    }",
                "    Write-Log \"The installer ended with exit code $($process.ExitCode).\"",
                "} catch {",
                "    Write-Log \"The installer did not start: $($_.Exception.Message)\"",
                "}",
                "$program = " + literal(relaunch.map(Path::toString).orElse("")),
                "if ($program -and (Test-Path -LiteralPath $program)) {",
                "    Start-Process -FilePath $program",
                "}",
                "");
    }

    /** One argument, made safe for a command line: anything with whitespace is quoted. */
    private static String argument(String value) {
        // an empty argument is quoted as well, so that it is not lost
        return value.isEmpty() || value.chars().anyMatch(Character::isWhitespace) ? "\"" + value + "\"" : value;
    }

    /**
     * A string as a PowerShell single-quoted literal: a quote is written twice. In single
     * quotes nothing else is special, not even {@code $}.
     */
    static String literal(String value) {
        StringBuilder literal = new StringBuilder("'");
        for (char c : value.toCharArray()) {
            // PowerShell takes the Unicode typographic quotation marks for single quotes too
            if (c == '\'' || c == '\u2018' || c == '\u2019' || c == '\u201A' || c == '\u201B') {
                // A quote is written twice: it's becomes 'it''s'. Each typographic quote is
                // doubled as itself in the same way.
                literal.append(c);
            }
            literal.append(c);
        }
        return literal.append('\'').toString();
    }

    /**
     * Starts the applying script's command. By default this is {@link ProcessBuilder}.
     */
    @FunctionalInterface
    public interface Starter {
        void start(List<String> command) throws IOException;
    }
}
