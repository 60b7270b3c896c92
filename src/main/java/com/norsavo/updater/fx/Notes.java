/*
 * Turns Markdown release notes into a flat list of blocks, and each block's text into styled
 * spans. read sorts each line with the patterns below in a fixed order: fence, blank, heading,
 * rule, bullet, numbered item, quote, then plain text. Plain lines are gathered into a paragraph,
 * which any other kind of line ends first. List depth comes from a stack of indentations that
 * lives across lines and is cleared by headings, rules, quotes and paragraph text. spans walks one
 * block's text a character at a time, treating bold and italic as toggles.
 */
package com.norsavo.updater.fx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads release notes written in Markdown into the blocks {@link NotesView} lays out: a line or
 * a paragraph each, with the bold, italic, code and link spans of its text.
 */
final class Notes {

    /**
     * An optionally indented line of three backquotes, with anything after them such as a language
     * name, opens or closes a code block.
     */
    private static final Pattern FENCE = Pattern.compile("\\s*```.*");
    /**
     * Group 1 is the run of hashes that gives the level and group 2 is the text. The text is
     * matched lazily, so a closing run of hashes after a blank is dropped: "## Fixes ##" gives
     * level 2 and "Fixes". The hashes must be followed by a blank, so "#5 fixed" is plain text.
     */
    private static final Pattern HEADING = Pattern.compile("\\s*(#{1,6})\\s+(.*?)(?:\\s+#+)?\\s*");
    /**
     * Three or more of the same character with nothing between them. Rules are tested before
     * bullets, so "***" is a rule, but "- - -" falls through to a bullet.
     */
    private static final Pattern RULE = Pattern.compile("\\s*(?:-{3,}|\\*{3,}|_{3,})\\s*");
    /**
     * The marker must be followed by a blank, so a line opening with "**New**" is not a bullet.
     * Group 1 keeps the indentation for level.
     */
    private static final Pattern BULLET = Pattern.compile("(\\s*)[-*+]\\s+(.*)");
    /**
     * The marker keeps its dot exactly as written, for example "12.", and may have up to nine
     * digits.
     */
    private static final Pattern NUMBERED = Pattern.compile("(\\s*)(\\d{1,9}\\.)\\s+(.*)");
    /**
     * One optional blank after the > is dropped together with it.
     */
    private static final Pattern QUOTE = Pattern.compile("\\s*>\\s?(.*)");

    private Notes() {
    }

    /** What a block is; a plain paragraph is neither of the others. */
    enum Kind { PARAGRAPH, HEADING, BULLET, NUMBERED, QUOTE, CODE, RULE }

    /**
     * A run of text in one style.
     *
     * @param link the address the text links to, or null when it is no link
     */
    record Span(String text, String link, boolean bold, boolean italic, boolean code) {
    }

    /**
     * A line or a paragraph of the notes.
     *
     * @param level  a heading's level (1 to 6), or a list item's depth (1 at the outside); 0 otherwise
     * @param marker what stands before a list item ("•" or its number as written); "" otherwise
     */
    record Block(Kind kind, int level, String marker, List<Span> spans) {
    }

    /** The blocks of {@code markdown}, in order. */
    static List<Block> read(String markdown) {
        List<Block> blocks = new ArrayList<>();
        StringBuilder paragraph = new StringBuilder();
        // The indentation of each open list level, the outermost first.
        Deque<Integer> indents = new ArrayDeque<>();
        boolean fenced = false;
        // Splits on \r\n, \n or a lone \r. The limit of -1 keeps trailing empty lines, which
        // matters inside an unclosed fence, where each one becomes an empty code block.
        for (String line : markdown.split("\\r?\\n|\\r", -1)) {
            // A paragraph in progress is closed before the fence toggles. A fence that is never
            // closed leaves all remaining lines as code.
            if (FENCE.matcher(line).matches()) {
                paragraph(blocks, paragraph);
                fenced = !fenced;
                continue;
            }
            if (fenced) {
                // Taken verbatim: nothing inside a fence is Markdown.
                blocks.add(new Block(Kind.CODE, 0, "", List.of(new Span(line, null, false, false, true))));
                continue;
            }
            if (line.isBlank()) {
                // A blank line ends a paragraph; a list goes on across it.
                paragraph(blocks, paragraph);
                continue;
            }
            Matcher matcher;
            if ((matcher = HEADING.matcher(line)).matches()) {
                paragraph(blocks, paragraph);
                // Clearing the indentation stack makes a list after the heading start again at
                // level 1.
                indents.clear();
                blocks.add(new Block(Kind.HEADING, matcher.group(1).length(), "", spans(matcher.group(2))));
            } else if (RULE.matcher(line).matches()) {
                paragraph(blocks, paragraph);
                indents.clear();
                blocks.add(new Block(Kind.RULE, 0, "", List.of()));
            } else if ((matcher = BULLET.matcher(line)).matches()) {
                paragraph(blocks, paragraph);
                // Bullets and numbered items share the one indentation stack: "- a", then "  1.
                // b", gives levels 1 and 2.
                blocks.add(new Block(Kind.BULLET, level(indents, matcher.group(1)), "•", spans(matcher.group(2))));
            } else if ((matcher = NUMBERED.matcher(line)).matches()) {
                paragraph(blocks, paragraph);
                blocks.add(new Block(Kind.NUMBERED, level(indents, matcher.group(1)), matcher.group(2),
                        spans(matcher.group(3))));
            } else if ((matcher = QUOTE.matcher(line)).matches()) {
                paragraph(blocks, paragraph);
                indents.clear();
                blocks.add(new Block(Kind.QUOTE, 0, "", spans(matcher.group(1))));
            } else {
                // Consecutive lines of text are one paragraph.
                indents.clear();
                // A text line also ends any list, because the stack is cleared. Lines are stripped
                // and joined with one space: "first" and "  second" become "first second".
                paragraph.append(paragraph.length() == 0 ? "" : " ").append(line.strip());
            }
        }
        // The last paragraph has no following line to close it, so it is closed here.
        paragraph(blocks, paragraph);
        return blocks;
    }

    /**
     * Whether the notes read right to left: their first letter with a strong direction is Arabic
     * or Hebrew.
     */
    static boolean rightToLeft(String markdown) {
        // Only strong left-to-right and right-to-left letters count, and the first one decides.
        // Digits, punctuation and blanks are skipped. Empty notes, or notes with no letters at
        // all, read left to right.
        return markdown.codePoints()
                .map(Character::getDirectionality)
                .filter(direction -> direction == Character.DIRECTIONALITY_LEFT_TO_RIGHT
                        || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                        || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC)
                .findFirst()
                .orElse(Character.DIRECTIONALITY_LEFT_TO_RIGHT) != Character.DIRECTIONALITY_LEFT_TO_RIGHT;
    }

    // Ends the paragraph gathered so far, if any.
    private static void paragraph(List<Block> blocks, StringBuilder paragraph) {
        // Does nothing when nothing is gathered, so every non-text line can call it
        // unconditionally.
        if (paragraph.length() > 0) {
            blocks.add(new Block(Kind.PARAGRAPH, 0, "", spans(paragraph.toString())));
            paragraph.setLength(0);
        }
    }

    // The depth of a list item indented by the given run of blanks: deeper than the item above it
    // when indented further, back at an outer level when indented as that one was.
    private static int level(Deque<Integer> indents, String blanks) {
        // A tab counts as four blanks. Deeper levels are popped, and the indent is pushed if it is
        // deeper than the new top. With a stack of [0, 4], an item indented 2 pops 4, pushes 2 and
        // gets level 2; an item at 0 then pops back to [0] and gets level 1.
        int indent = blanks.replace("\t", "    ").length();
        while (!indents.isEmpty() && indents.peekLast() > indent) {
            indents.removeLast();
        }
        if (indents.isEmpty() || indents.peekLast() < indent) {
            indents.addLast(indent);
        }
        return indents.size();
    }

    // The styled runs of one block's text.
    private static List<Span> spans(String text) {
        List<Span> spans = new ArrayList<>();
        StringBuilder run = new StringBuilder();
        boolean bold = false;
        boolean italic = false;
        int at = 0;
        while (at < text.length()) {
            char c = text.charAt(at);
            // Only the listed punctuation can be escaped, so "\*" yields a literal "*". A
            // backslash before any other character, or at the end, stays in the text.
            if (c == '\\' && at + 1 < text.length() && "\\`*_[]()#+-.!>".indexOf(text.charAt(at + 1)) >= 0) {
                run.append(text.charAt(at + 1));
                at += 2;
                continue;
            }
            // A backquote with no later backquote is kept as plain text. Between a pair, text is
            // taken raw, with no escapes or emphasis, but it carries the bold and italic flags in
            // force.
            int closingTick = c == '`' ? text.indexOf('`', at + 1) : -1;
            if (closingTick > at) {
                flush(spans, run, bold, italic);
                spans.add(new Span(text.substring(at + 1, closingTick), null, bold, italic, true));
                at = closingTick + 1;
                continue;
            }
            // The link text ends at the first "](" after the bracket and the address at the next
            // ")". The link text is not styled further, and the address is stripped of blanks. A
            // bracket without that shape stays literal.
            if (c == '[') {
                int close = text.indexOf("](", at + 1);
                int end = close < 0 ? -1 : text.indexOf(')', close + 2);
                if (end > 0) {
                    flush(spans, run, bold, italic);
                    spans.add(new Span(text.substring(at + 1, close), text.substring(close + 2, end).strip(),
                            bold, italic, false));
                    at = end + 1;
                    continue;
                }
            }
            // Double stars are tested before single ones, so "**" never reads as two italic
            // toggles. Stars that neither open nor close a style fall through and stay in the
            // text.
            if (text.startsWith("**", at) && (bold ? closing(text, at) : opening(text, "**", at))) {
                flush(spans, run, bold, italic);
                bold = !bold;
                at += 2;
                continue;
            }
            // An underscore inside a word, as in file_name, is no emphasis.
            boolean inWord = c == '_' && at > 0 && at + 1 < text.length()
                    && Character.isLetterOrDigit(text.charAt(at - 1))
                    && Character.isLetterOrDigit(text.charAt(at + 1));
            // Example "a *b* c": the first star opens because "b" follows and a later star follows
            // text; that later star closes because italic is on and "b" precedes it.
            if ((c == '*' || c == '_') && !inWord
                    && (italic ? closing(text, at) : opening(text, String.valueOf(c), at))) {
                flush(spans, run, bold, italic);
                italic = !italic;
                at++;
                continue;
            }
            run.append(c);
            at++;
        }
        // Pushes the text left at the end with the flags still in force.
        flush(spans, run, bold, italic);
        return spans;
    }

    // Whether the delimiter at {@code at} opens a style: text follows it at once, and later the
    // same delimiter closes it.
    private static boolean opening(String text, String delimiter, int at) {
        // Example "**New**": after is 2 and holds "N", and the next "**" at 5 follows "w", so bold
        // opens. A delimiter at the end, or one followed by a blank, never opens.
        int after = at + delimiter.length();
        if (after >= text.length() || Character.isWhitespace(text.charAt(after))) {
            return false;
        }
        // The search starts one character past the text's first character, and each later
        // occurrence is tried until one can close.
        for (int end = text.indexOf(delimiter, after + 1); end > 0; end = text.indexOf(delimiter, end + 1)) {
            if (closing(text, end)) {
                return true;
            }
        }
        return false;
    }

    // Whether the delimiter at {@code at} can close a style: it follows text, not a blank or a backslash.
    private static boolean closing(String text, int at) {
        // A delimiter at position 0 cannot close. Escapes were consumed earlier, but this looks at
        // the raw text, so an escaped star before a delimiter still blocks it.
        return at > 0 && !Character.isWhitespace(text.charAt(at - 1)) && text.charAt(at - 1) != '\\';
    }

    // Ends the run of plain text gathered so far, if any.
    private static void flush(List<Span> spans, StringBuilder run, boolean bold, boolean italic) {
        // Call this before flipping a flag: the pending text is stored with the style it was
        // written in.
        if (run.length() > 0) {
            spans.add(new Span(run.toString(), null, bold, italic, false));
            run.setLength(0);
        }
    }
}
