package com.norsavo.updater.fx;

import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Builds the "what's new" pane out of {@link Notes#read(String) read blocks},
 * laid out right to left when the notes are.
 */
final class NotesView {

    private NotesView() {
    }

    /** The read-only, wrapping, coloured note text. */
    static ScrollPane of(String markdown, Consumer<String> open) {
        VBox column = new VBox(6);
        column.setPadding(new Insets(8, 10, 8, 10));
        // A plain Label we never display — its text colour is what the note
        // text is drawn in.
        Label ink = new Label();
        // Unmanaged, it takes no room in the column. It still has to sit in the scene so the
        // stylesheet gives it a text fill.
        ink.setManaged(false);
        ink.setVisible(false);
        column.getChildren().add(ink);
        // The whole pane follows the language of the notes, so bullets sit at
        // the start of each line in either direction.
        column.setNodeOrientation(Notes.rightToLeft(markdown)
                ? NodeOrientation.RIGHT_TO_LEFT
                : NodeOrientation.LEFT_TO_RIGHT);
        // Blocks are added after ink, so ink stays the first child.
        for (Notes.Block block : Notes.read(markdown)) {
            column.getChildren().add(node(block, ink, open));
        }
        ScrollPane scroll = new ScrollPane(column);
        // Fitting the column to the viewport width is what gives each TextFlow a width to wrap at.
        scroll.setFitToWidth(true);
        // No horizontal scroll: lines wrap to the width instead.
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setPrefViewportWidth(430);
        scroll.setPrefViewportHeight(200);
        scroll.setMaxHeight(300);
        return scroll;
    }

    private static Node node(Notes.Block block, Label ink, Consumer<String> open) {
        if (block.kind() == Notes.Kind.RULE) {
            return new Separator();
        }
        TextFlow line = new TextFlow();
        String size = switch (block.kind()) {
            // Levels 1 and 2 have their own sizes, and level 3 and deeper share 1.05em.
            case HEADING -> block.level() == 1 ? "1.3em" : block.level() == 2 ? "1.15em" : "1.05em";
            default -> "1em";
        };
        boolean strong = block.kind() == Notes.Kind.HEADING;

        if (!block.marker().isEmpty()) {
            // The marker is never bold or italic, even in a heading or a quote.
            line.getChildren().add(text(block.marker() + "  ", ink, size, false, false, false));
        }
        for (Notes.Span span : block.spans()) {
            // Inside a CODE block every span is monospace. Inside a QUOTE block every span is
            // italic.
            boolean code = span.code() || block.kind() == Notes.Kind.CODE;
            boolean italic = span.italic() || block.kind() == Notes.Kind.QUOTE;
            if (span.link() != null) {
                Hyperlink link = new Hyperlink(span.text());
                // Hyperlink's default padding would push links out of line with the Text around
                // them.
                link.setPadding(Insets.EMPTY);
                link.setStyle("-fx-font-size: " + size + ";"
                        + ((span.bold() || strong) ? " -fx-font-weight: bold;" : ""));
                // Only the target is handed on. Opening it is left to the caller's consumer.
                link.setOnAction(event -> open.accept(span.link()));
                line.getChildren().add(link);
                continue;
            }
            // A file name is an English string: left to its own device in
            // right-to-left text it breaks at each dot and comes out as
            // `backup. restore.cpp`, so keep it in a left-to-right embedding.
            String shown = code ? "\u202A" + span.text() + "\u202C" : span.text();
            line.getChildren().add(text(shown, ink, size,
                    span.bold() || strong, italic, code));
        }
        if (block.kind() == Notes.Kind.CODE) {
            // The line is a file name: left to its own device in right-to-left
            // text it reorders around each space. Keep code lines Latin.
            line.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        }
        // Indentation keeps the shape of the outline, which is still the
        // clearest way to tell a sub-note from the note above it.
        double indent = switch (block.kind()) {
            // Level 1 indents 22 px and level 2 indents 40 px.
            case BULLET, NUMBERED -> 4 + 18.0 * block.level();
            case QUOTE, CODE -> 12;
            default -> 0;
        };
        // Headings get 4 px of extra space above them.
        line.setPadding(new Insets(strong ? 4 : 0, 0, 0, indent));
        return line;
    }

    private static Text text(String content, Label ink, String size, boolean strong,
                             boolean slanted, boolean monospace) {
        Text text = new Text(content);
        // Take the dialog's own ink: a Label's colour is whatever the
        // stylesheet gave to body text.
        text.fillProperty().bind(ink.textFillProperty());
        // setStyle replaces the whole inline style, so every property is built into one string.
        text.setStyle("-fx-font-size: " + size + ";"
                + (strong ? " -fx-font-weight: bold;" : "")
                + (slanted ? " -fx-font-style: italic;" : "")
                + (monospace ? " -fx-font-family: 'Consolas', 'Cascadia Mono', monospace;" : ""));
        return text;
    }
}
