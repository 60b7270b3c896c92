package com.norsavo.updater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallerLaunchTest {

  @TempDir Path folder;

  // Runs the launch as on Windows and gives the script it wrote.
  private String install(String installerName, InstallerKind kind, List<List<String>> started) throws IOException {
    var installer = Files.write(folder.resolve(installerName), new byte[] {1});
    var osName = System.getProperty("os.name");
    System.setProperty("os.name", "Windows 11");
    try {
      new InstallerLaunch(started::add).start(installer, kind, Optional.of(folder.resolve("My App.exe")), folder);
    } finally {
      System.setProperty("os.name", osName);
    }
    var bytes = Files.readAllBytes(folder.resolve("apply-update.ps1"));
    assertArrayEquals(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, Arrays.copyOf(bytes, 3));
    return new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8);
  }

  @Test
  void writesTheApplyScriptAndStartsPowerShell() throws Exception {
    var started = new ArrayList<List<String>>();
    var script = install("It's Setup.exe", InstallerKind.INNO_SETUP, started);
    var installer = folder.resolve("It's Setup.exe").toString().replace("'", "''");
    assertTrue(script.contains("$installer = '" + installer + "'\r\n"), script);
    assertTrue(script.contains("$arguments = '/SILENT /SUPPRESSMSGBOXES /NORESTART'\r\n"), script);
    assertTrue(script.contains("$program = '" + folder.resolve("My App.exe") + "'\r\n"), script);
    assertTrue(script.contains("$waitFor = @(" + ProcessHandle.current().pid()), script);
    assertEquals(List.of(List.of("powershell.exe", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass",
        "-WindowStyle", "Hidden", "-File", folder.resolve("apply-update.ps1").toString())), started);

    assertTrue(install("Setup.exe", InstallerKind.JPACKAGE, started).contains("$arguments = '/passive /norestart'"));
    assertTrue(install("Setup.exe", InstallerKind.WIZARD, started).contains("$arguments = ''"));
    var msi = install("My Setup.msi", InstallerKind.withArguments("/qb"), started);
    assertTrue(msi.contains("$installer = 'msiexec.exe'"), msi);
    assertTrue(msi.contains("$arguments = '/i \"" + folder.resolve("My Setup.msi") + "\" /qb'"), msi);
  }

  @Test
  void installsOnWindowsOnly() throws Exception {
    var installer = Files.write(folder.resolve("Setup.exe"), new byte[] {1});
    var started = new ArrayList<List<String>>();
    assertThrows(IOException.class,
        () -> new InstallerLaunch(started::add).start(installer, InstallerKind.JPACKAGE, Optional.empty(), folder));
    assertEquals(List.of(), started);
    assertFalse(Files.exists(folder.resolve("apply-update.ps1")));
  }

  @Test
  void namesTheProgramsRunningAlongside() throws Exception {
    var app = Files.createDirectories(folder.resolve("App"));
    var daemon = Files.copy(Path.of("/bin/sleep"), app.resolve("appdaemon.exe"));
    daemon.toFile().setExecutable(true);
    var process = new ProcessBuilder(daemon.toString(), "30").start();
    var launcher = System.getProperty("jpackage.app-path");
    try {
      System.setProperty("jpackage.app-path", app.resolve("App").toString());
      assertEquals(List.of("appdaemon"), InstallerLaunch.runningAlongside());
      // The program itself and its launcher are what the script waits for, never "alongside".
      var self = ProcessHandle.current();
      System.setProperty("jpackage.app-path", self.parent().orElseThrow().info().command().orElseThrow());
      assertEquals(List.of(self.pid(), self.parent().orElseThrow().pid()), InstallerLaunch.processesToWaitFor());
    } finally {
      process.destroy();
      if (launcher == null) {
        System.clearProperty("jpackage.app-path");
      } else {
        System.setProperty("jpackage.app-path", launcher);
      }
    }
    System.clearProperty("jpackage.app-path");
    assertEquals(List.of(), InstallerLaunch.runningAlongside());

    assertTrue(InstallerLaunch.inside(Path.of("/opt/App"), "/OPT/app/bin/tool"));
    assertFalse(InstallerLaunch.inside(Path.of("/opt/App"), "/opt/App2/tool"));
    assertFalse(InstallerLaunch.inside(Path.of("/opt/App"), "/opt/App"));
    assertFalse(InstallerLaunch.inside(Path.of("/opt/App"), ""));
    assertEquals("appdaemon", InstallerLaunch.programName("C:\\App\\appdaemon.exe"));
    assertEquals("Tool", InstallerLaunch.programName("/opt/App/Tool.EXE"));
    assertEquals("tool.sh", InstallerLaunch.programName("tool.sh"));
  }
}
