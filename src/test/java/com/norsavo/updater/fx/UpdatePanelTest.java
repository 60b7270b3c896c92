package com.norsavo.updater.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavo.updater.AppUpdater;
import com.norsavo.updater.CheckResult;
import com.norsavo.updater.Download;
import com.norsavo.updater.InstallerLaunch;
import com.norsavo.updater.Os;
import com.norsavo.updater.ReleaseSource;
import com.norsavo.updater.Version;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import javafx.application.Platform;
import javafx.geometry.NodeOrientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.text.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdatePanelTest {

  @TempDir Path folder;
  private final List<List<String>> started = new CopyOnWriteArrayList<>();
  private final List<String> opened = new ArrayList<>();

  @BeforeAll
  static void startJavaFx() {
    Locale.setDefault(Locale.ENGLISH);
    Platform.startup(() -> {});
    Platform.setImplicitExit(false);
  }

  private static <T> T fx(Callable<T> work) throws Exception {
    var done = new CompletableFuture<T>();
    Platform.runLater(() -> {
      try {
        done.complete(work.call());
      } catch (Exception failure) {
        done.completeExceptionally(failure);
      }
    });
    return done.get(10, TimeUnit.SECONDS);
  }

  private static void waitFor(Callable<Boolean> condition) throws Exception {
    for (long end = System.nanoTime() + 10_000_000_000L; !fx(condition); Thread.sleep(20)) {
      assertTrue(System.nanoTime() < end, "waited in vain");
    }
  }

  // Every word the window shows.
  private static List<String> words(Node node) {
    var own = node instanceof Labeled labeled ? Stream.of(labeled.getText())
        : node instanceof Text text ? Stream.of(text.getText()) : Stream.<String>empty();
    var inner = node instanceof ScrollPane scroll ? Stream.of(scroll.getContent())
        : node instanceof Parent parent ? parent.getChildrenUnmodifiable().stream() : Stream.<Node>empty();
    return Stream.concat(own, inner.flatMap(child -> words(child).stream())).toList();
  }

  private static List<String> buttons(UpdatePanel panel) {
    return panel.getDialogPane().getButtonTypes().stream().map(ButtonType::getText).toList();
  }

  private static void press(UpdatePanel panel, String button) throws Exception {
    fx(() -> {
      var type = panel.getDialogPane().getButtonTypes().stream()
          .filter(each -> each.getText().equals(button)).findFirst().orElseThrow();
      ((javafx.scene.control.Button) panel.getDialogPane().lookupButton(type)).fire();
      return null;
    });
  }

  private UpdatePanel offer(Os os, String minimum, List<List<String>> alongside) throws Exception {
    var installer = "setup bytes".getBytes();
    var release = new com.norsavo.updater.Release(Version.of("2.0.0"), "Two", "## Fixes\n- **faster** start",
        Optional.of(URI.create("https://example.com/2.0")),
        new com.norsavo.updater.Release.Installer("Demo-2.0.0.exe", URI.create("https://example.com/d.exe"),
            installer.length, Optional.empty()), false, Version.parse(minimum));
    ReleaseSource source = () -> Optional.of(release);
    var names = new ArrayList<>(alongside);
    var updater = AppUpdater.builder("Demo").currentVersion("1.0.0").folder(folder).source(source)
        .system(os, command -> opened.addAll(command))
        .download(new Download((url, from) -> new Download.Opened(200, -1, new ByteArrayInputStream(installer))))
        .launch(new InstallerLaunch(started::add))
        .alongside(() -> names.isEmpty() ? List.of() : names.remove(0))
        .build();
    var panel = fx(() -> new UpdatePanel(updater, updater.check(), opened::add));
    fx(() -> {
      panel.show();
      return null;
    });
    return panel;
  }

  @Test
  void anOfferShowsItsVersionAndNotesAndOpensTheDownloadOnLinux() throws Exception {
    var panel = offer(Os.LINUX, null, List.of());
    var shown = fx(() -> words(panel.getDialogPane()));
    assertTrue(shown.containsAll(List.of("Version 2.0.0 of Demo is available", "You have version 1.0.0.",
        "What's new:", "Fixes", "faster", " start")), shown.toString());
    assertEquals(List.of("Download the installer", "Open the download page", "Skip this version", "Later"),
        fx(() -> buttons(panel)));
    press(panel, "Open the download page");
    assertEquals(List.of("https://example.com/2.0"), opened);
    press(panel, "Download the installer");
    waitFor(() -> buttons(panel).equals(List.of("OK")));
    assertEquals(List.of("xdg-open", folder.resolve("Demo-2.0.0.exe").toAbsolutePath().toString()),
        opened.subList(1, 3));
    assertTrue(fx(() -> words(panel.getDialogPane())).contains(Texts.ENGLISH.openedInstaller()));
  }

  @Test
  void updateOnWindowsInstallsAndFinishes() throws Exception {
    var panel = offer(Os.WINDOWS, null, List.of(List.of("appdaemon")));
    press(panel, "Update now");
    assertTrue(fx(() -> words(panel.getDialogPane())).contains(Texts.ENGLISH.closeOthers() + "\nappdaemon"));
    press(panel, "Update now");
    waitFor(() -> buttons(panel).equals(List.of("Install now", "Later")));
    assertTrue(fx(() -> words(panel.getDialogPane())).contains("Version 2.0.0 of Demo is ready to install"));
    var osName = System.getProperty("os.name");
    System.setProperty("os.name", "Windows 11");
    try {
      press(panel, "Install now");
      waitFor(() -> !panel.isShowing());
    } finally {
      System.setProperty("os.name", osName);
    }
    assertEquals(ButtonType.FINISH, panel.getResult());
    assertEquals("-File", started.get(0).get(started.get(0).size() - 2));
  }

  @Test
  void aRequiredOfferCanOnlyBeTakenOrCloseTheProgram() throws Exception {
    var panel = offer(Os.WINDOWS, "1.5", List.of());
    assertEquals(List.of("Update now", "Open the download page", "Close the program"), fx(() -> buttons(panel)));
    assertTrue(fx(() -> words(panel.getDialogPane())).contains(Texts.ENGLISH.requiredText()));
    press(panel, "Close the program");
    assertEquals(ButtonType.FINISH, panel.getResult());
  }

  @Test
  void skipRecordsTheVersion() throws Exception {
    var panel = offer(Os.MAC, null, List.of());
    press(panel, "Skip this version");
    assertFalse(panel.isShowing());
    assertFalse(ButtonType.FINISH.equals(panel.getResult()));
    assertTrue(AppUpdater.builder("Demo").folder(folder).source(Optional::empty).build()
        .isSkipped(Version.of("2.0.0")));
  }

  @Test
  void arabicReadsRightToLeft() throws Exception {
    Locale.setDefault(Locale.forLanguageTag("ar"));
    try {
      var panel = fx(() -> new UpdatePanel(AppUpdater.builder("Demo").source(Optional::empty).build(),
          new CheckResult.UpToDate(Version.of("2.0")), opened::add));
      assertEquals(NodeOrientation.RIGHT_TO_LEFT, panel.getDialogPane().getNodeOrientation());
      assertEquals(Texts.ARABIC.title(), panel.getTitle());
      assertEquals(List.of(Texts.ARABIC.ok()), fx(() -> buttons(panel)));
    } finally {
      Locale.setDefault(Locale.ENGLISH);
    }
  }
}
