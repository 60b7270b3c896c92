/*
 * Parses the command-line arguments into an updater, shows a small window naming the program and
 * its installed version, then runs the update check on a daemon thread. When the check finishes,
 * the update window opens on the JavaFX thread with its result. A source starting with "github:"
 * becomes a release source that picks the installer by file pattern, and any other source is read
 * as a manifest address. An optional offer for a version the user skipped is only logged, while a
 * required offer is always shown. A FINISH answer from the window ends the program.
 */
import com.norsavo.updater.AppUpdater;
import com.norsavo.updater.CheckResult;
import com.norsavo.updater.Os;
import com.norsavo.updater.ReleaseSource;
import com.norsavo.updater.fx.UpdatePanel;

import java.util.List;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.stage.Stage;

/**
 * The library's example: a program that checks for a newer release of itself in the background
 * and shows the update window.
 *
 * <p>Arguments: the source ({@code github:owner/repo} or a manifest's address), the program's
 * name, the installed version and, optionally, the publisher's public key.</p>
 */
public class UpdateExample extends Application {

    public static void main(String[] args) {
        launch(UpdateExample.class, args);
    }

    @Override
    public void start(Stage stage) {
        List<String> args = getParameters().getRaw();
        // With fewer than three arguments there is no source, name and version to build from, so
        // the program prints the usage and exits before building anything.
        if (args.size() < 3) {
            System.err.println("Usage: UpdateExample <github:owner/repo | manifest address> <name> <version> [public key]");
            Platform.exit();
            return;
        }
        String source = args.get(0);
        // For "github:owner/repo" the prefix is cut and "owner/repo" is passed on. The installer
        // is matched as *.exe by default, *.deb on Linux and *.dmg on macOS.
        AppUpdater.Builder builder = AppUpdater.builder(args.get(1))
                .currentVersion(args.get(2))
                .source(source.startsWith("github:")
                        ? ReleaseSource.github(source.substring("github:".length()))
                                .asset("*.exe").assetFor(Os.LINUX, "*.deb").assetFor(Os.MAC, "*.dmg")
                        : ReleaseSource.manifest(source));
        // signedBy is called only when a fourth argument is present.
        if (args.size() > 3) {
            builder.signedBy(args.get(3));
        }
        AppUpdater updater = builder.build();

        stage.setTitle(updater.appName());
        stage.setScene(new Scene(new Label("  " + updater.appName() + " " + args.get(2) + "  "), 320, 80));
        stage.show();

        // The check blocks, so it runs in the background.
        Task<CheckResult> check = new Task<>() {
            @Override
            protected CheckResult call() {
                return updater.check();
            }
        };
        // Task handlers run on the JavaFX thread, so the dialog can be built and shown here.
        check.setOnSucceeded(event -> {
            CheckResult result = check.getValue();
            System.out.println("Checked: " + result);
            // Only optional offers respect a skip; a required update is shown even for a skipped
            // version.
            if (result instanceof CheckResult.Available offer && !offer.required()
                    && updater.isSkipped(offer.release().version())) {
                System.out.println("Version " + offer.release().version() + " was skipped: not shown");
                return;
            }
            UpdatePanel panel = new UpdatePanel(updater, result, getHostServices()::showDocument);
            panel.initOwner(stage);
            // showAndWait blocks until the window closes; an empty result is treated as CANCEL.
            ButtonType answer = panel.showAndWait().orElse(ButtonType.CANCEL);
            System.out.println("The update window closed with " + answer);
            if (answer == ButtonType.FINISH) {
                // The installer runs once the program has exited, or the user chose to close it.
                Platform.exit();
            }
        });
        // A daemon thread, so a check that hangs cannot keep the program alive after its window
        // closes.
        Thread thread = new Thread(check, "update-check");
        thread.setDaemon(true);
        thread.start();
    }
}
