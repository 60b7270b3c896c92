/*
 * Drives one dialog through the stages of an update, replacing its header, content and buttons at
 * each stage: the check's result, then for an offer a download with a progress bar, then a page
 * ready to install or a note that the file went to the system. Each stage calls show first, which
 * clears the buttons, and then adds its own through button. Download and install run as tasks on
 * daemon threads. Their succeeded, failed and cancelled handlers move the dialog on, or back to an
 * earlier page with a notice.
 */
package com.norsavo.updater.fx;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import com.norsavo.updater.AppUpdater;
import com.norsavo.updater.CheckResult;
import com.norsavo.updater.Release;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.NodeOrientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The update window: shows what a check came up with and, on the user's word, downloads the
 * update and installs it (Windows) or hands it to the system (Linux, macOS).
 *
 * <p>Build and show it on the JavaFX thread; the download and the installer's start run in
 * background tasks. The result is {@link ButtonType#FINISH} when the program must now exit: the
 * installer was started, or the user chose to close the program rather than take a required
 * update. Every other way out gives another result.</p>
 */
public final class UpdatePanel extends Dialog<ButtonType> {

    private final AppUpdater updater;
    private final Consumer<String> open;
    /**
     * The wording and its direction are picked once, from the default locale at the time the panel
     * is built.
     */
    private final Texts texts = Texts.of(Locale.getDefault().toLanguageTag());

    /**
     * @param updater the updater that checked
     * @param result  what its check came up with
     * @param open    shows an address the user asks to see, such as {@code HostServices::showDocument}
     */
    public UpdatePanel(AppUpdater updater, CheckResult result, Consumer<String> open) {
        this.updater = updater;
        this.open = open;
        setTitle(texts.title());
        // Closing the program, by its button or by the window's own close when it is the only way out, is FINISH.
        setResultConverter(type -> type != null && type.getButtonData() == ButtonData.FINISH ? ButtonType.FINISH : type);
        getDialogPane().setPrefWidth(660);
        // Mirrors the whole pane, buttons included, for right-to-left texts.
        if (texts.rightToLeft()) {
            getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        }
        if (result instanceof CheckResult.Available offer) {
            offer(offer, null);
        } else if (result instanceof CheckResult.UpToDate upToDate) {
            message(String.format(texts.upToDate(), upToDate.current()));
        } else if (result instanceof CheckResult.NotInstalled) {
            message(texts.notInstalled());
        } else if (result instanceof CheckResult.Failed failed) {
            message(texts.checkFailed() + "\n" + failed.reason());
        }
    }

    // What a check without an offer came up with, to be acknowledged.
    private void message(String text) {
        // Shows the text with a single OK button that closes; its result is that OK type, never
        // FINISH.
        show(null, List.of(label(text)));
        button(texts.ok(), ButtonData.OK_DONE, null, true);
    }

    // The offer, with a notice under it when something stood in the way of the last try.
    private void offer(CheckResult.Available offer, String notice) {
        Release release = offer.release();
        List<Node> content = new ArrayList<>();
        content.add(label(String.format(texts.current(), offer.current())));
        if (offer.required()) {
            content.add(label(texts.requiredText()));
        }
        // The "what's new" heading and the notes appear only when the notes hold more than blanks.
        if (!release.notes().isBlank()) {
            content.add(label(texts.whatsNew()));
            content.add(NotesView.of(release.notes(), open));
        }
        if (notice != null) {
            content.add(label(notice));
        }
        show(String.format(offer.required() ? texts.requiredHeader() : texts.available(),
                release.version(), updater.appName()), content);
        // "Update now" first asks which other instances are running. If there are any, the offer
        // is redrawn with their names listed under it and nothing is downloaded. The button does
        // not close the dialog.
        if (updater.canInstall()) {
            button(texts.updateNow(), ButtonData.OK_DONE, () -> {
                List<String> others = updater.runningAlongside();
                if (others.isEmpty()) {
                    download(offer);
                } else {
                    offer(offer, texts.closeOthers() + "\n" + String.join("\n", others));
                }
            }, false);
        }
        // When both abilities hold, both buttons appear; this one downloads and then hands the
        // file to the system instead of installing.
        if (updater.canOpen()) {
            button(texts.downloadInstaller(), ButtonData.OK_DONE, () -> download(offer), false);
        }
        release.page().ifPresent(page ->
                button(texts.openPage(), ButtonData.HELP, () -> open.accept(page.toString()), false));
        // A required offer leaves "close program" as the only closing button, and its FINISH data
        // becomes the FINISH result. Otherwise "skip" records the version and then closes, and
        // "later" just closes.
        if (offer.required()) {
            button(texts.closeProgram(), ButtonData.FINISH, null, true);
        } else {
            button(texts.skip(), ButtonData.NO, () -> updater.skip(release.version()), true);
            button(texts.later(), ButtonData.CANCEL_CLOSE, null, true);
        }
    }

    // Downloads the installer in the background, showing how far it got; cancel goes back to the offer.
    private void download(CheckResult.Available offer) {
        Release release = offer.release();
        Task<Path> task = new Task<>() {
            @Override
            protected Path call() throws Exception {
                // The callback runs on the download thread. updateProgress and updateMessage are
                // Task methods meant to be called from there; JavaFX passes their values to the
                // bound controls on its own thread.
                return updater.download(release, (done, total) -> {
                    updateProgress(done, total);
                    // Example: 1_500_000 of 3_000_000 bytes gives "1.5" and "3.0". With an unknown
                    // total (0 or less), "?" stands for the total.
                    updateMessage(String.format(texts.megabytes(), megabytes(done),
                            total > 0 ? megabytes(total) : "?"));
                });
            }
        };
        ProgressBar bar = new ProgressBar();
        bar.setMaxWidth(Double.MAX_VALUE);
        bar.progressProperty().bind(task.progressProperty());
        Label amount = label("");
        amount.textProperty().bind(task.messageProperty());
        show(texts.downloading(), List.of(bar, amount));
        // The cancel button keeps the dialog open and only cancels the task; the cancelled handler
        // then redraws the offer.
        button(texts.cancel(), ButtonData.CANCEL_CLOSE, task::cancel, false);
        task.setOnCancelled(event -> offer(offer, null));
        // A window closed while downloading stops the download.
        setOnHidden(event -> task.cancel());
        // A failure also returns to the offer, with the exception's class and message under it, so
        // the user can try again.
        task.setOnFailed(event -> offer(offer, texts.downloadFailed() + "\n" + reason(task.getException())));
        task.setOnSucceeded(event -> {
            // canInstall is asked again here to choose between the install page and handing the
            // file to the system.
            if (updater.canInstall()) {
                ready(offer, task.getValue(), null);
            } else {
                opened(task.getValue());
            }
        });
        start(task, "update-download");
    }

    // Windows: the installer is downloaded and waits for the user's word.
    private void ready(CheckResult.Available offer, Path installer, String notice) {
        List<Node> content = new ArrayList<>();
        content.add(label(texts.willRestart()));
        if (notice != null) {
            content.add(label(notice));
        }
        show(String.format(texts.readyHeader(), offer.release().version(), updater.appName()), content);
        // Installing keeps the dialog open until the installer's task reports back.
        button(texts.installNow(), ButtonData.OK_DONE, () -> install(offer, installer), false);
        if (offer.required()) {
            button(texts.closeProgram(), ButtonData.FINISH, null, true);
        } else {
            button(texts.later(), ButtonData.CANCEL_CLOSE, null, true);
        }
    }

    // Starts the installer in the background; once it has started, the program is to exit.
    private void install(CheckResult.Available offer, Path installer) {
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                updater.install(installer);
                return null;
            }
        };
        // This page adds no buttons, so only the install task's outcome moves it on.
        show(texts.starting(), List.of(new ProgressBar()));
        task.setOnSucceeded(event -> {
            // The result is set before closing, so showAndWait returns FINISH and the caller knows
            // to exit.
            setResult(ButtonType.FINISH);
            close();
        });
        // A failure returns to the ready page with the same installer path and the reason, so the
        // file need not be downloaded again.
        task.setOnFailed(event -> ready(offer, installer,
                texts.installFailed() + "\n" + reason(task.getException())));
        start(task, "update-install");
    }

    // Linux and macOS: the downloaded file is handed to the system, for the user to install.
    private void opened(Path installer) {
        String text;
        try {
            // Runs on the JavaFX thread from the download's succeeded handler. If the system
            // cannot open the file, its absolute path is shown so the user can find it.
            updater.open(installer);
            text = texts.openedInstaller();
        } catch (IOException failure) {
            text = texts.openFailed() + "\n" + installer.toAbsolutePath();
        }
        message(text);
    }

    // Replaces what the window shows; the buttons are added afterwards.
    private void show(String header, List<Node> content) {
        setHeaderText(header);
        VBox column = new VBox(10);
        column.getChildren().setAll(content);
        getDialogPane().setContent(column);
        // Clearing the button types removes the previous stage's buttons; whoever calls show adds
        // the new ones right after.
        getDialogPane().getButtonTypes().clear();
        // A window already shown takes the size of what it shows now, with the buttons in place too.
        if (isShowing()) {
            // runLater postpones the resize until the caller has added its buttons in the same
            // pass, so the window fits both content and buttons.
            Platform.runLater(() -> getDialogPane().getScene().getWindow().sizeToScene());
        }
    }

    // A button that runs action, if any, and either closes the window with itself as the result or leaves it open.
    private void button(String text, ButtonData data, Runnable action, boolean closes) {
        ButtonType type = new ButtonType(text, data);
        getDialogPane().getButtonTypes().add(type);
        // Each button is as wide as its words, so none is cut short.
        Button button = (Button) getDialogPane().lookupButton(type);
        ButtonBar.setButtonUniformSize(button, false);
        button.setMinWidth(Region.USE_PREF_SIZE);
        if (action != null) {
            // The filter runs before the dialog's own button handling. Consuming the event keeps
            // the dialog open; otherwise it closes after the action, with this type as the result.
            // Buttons without an action simply close.
            button.addEventFilter(ActionEvent.ACTION, event -> {
                if (!closes) {
                    event.consume();
                }
                action.run();
            });
        }
    }

    private static Label label(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        return label;
    }

    private static String megabytes(long bytes) {
        // Decimal megabytes with one decimal, and Locale.ROOT so the separator is always a point:
        // 262144 bytes gives "0.3".
        return String.format(Locale.ROOT, "%.1f", bytes / 1_000_000.0);
    }

    private static String reason(Throwable failure) {
        // A null failure gives an empty reason, so the notice ends after its heading line.
        return failure == null ? "" : failure.getClass().getSimpleName() + ": " + failure.getMessage();
    }

    private static void start(Task<?> task, String name) {
        Thread thread = new Thread(task, name);
        // A download left running must not keep the program from exiting.
        thread.setDaemon(true);
        thread.start();
    }
}
