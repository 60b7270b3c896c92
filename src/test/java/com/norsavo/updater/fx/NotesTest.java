package com.norsavo.updater.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavo.updater.fx.Notes.Block;
import com.norsavo.updater.fx.Notes.Kind;
import com.norsavo.updater.fx.Notes.Span;
import java.util.List;
import org.junit.jupiter.api.Test;

class NotesTest {

  @Test
  void readsEachKindOfBlock() {
    var blocks = Notes.read(String.join("\n",
        "## What's new", "", "First line", "and its second.", "",
        "- one", "  * nested", "    + deeper", "- two", "1. first", "10. tenth",
        "> quoted", "---", "```", "  **kept** as is", "```", "***", "tail"));
    assertEquals(List.of(
        new Block(Kind.HEADING, 2, "", List.of(plain("What's new"))),
        new Block(Kind.PARAGRAPH, 0, "", List.of(plain("First line and its second."))),
        new Block(Kind.BULLET, 1, "•", List.of(plain("one"))),
        new Block(Kind.BULLET, 2, "•", List.of(plain("nested"))),
        new Block(Kind.BULLET, 3, "•", List.of(plain("deeper"))),
        new Block(Kind.BULLET, 1, "•", List.of(plain("two"))),
        new Block(Kind.NUMBERED, 1, "1.", List.of(plain("first"))),
        new Block(Kind.NUMBERED, 1, "10.", List.of(plain("tenth"))),
        new Block(Kind.QUOTE, 0, "", List.of(plain("quoted"))),
        new Block(Kind.RULE, 0, "", List.of()),
        new Block(Kind.CODE, 0, "", List.of(new Span("  **kept** as is", null, false, false, true))),
        new Block(Kind.RULE, 0, "", List.of()),
        new Block(Kind.PARAGRAPH, 0, "", List.of(plain("tail")))), blocks);
    assertEquals(6, Notes.read("###### six").get(0).level());
  }

  @Test
  void readsEachKindOfSpan() {
    assertEquals(List.of(
        new Span("bold", null, true, false, false), plain(", "),
        new Span("it", null, false, true, false), plain(", "),
        new Span("lic", null, false, true, false), plain(", "),
        new Span("a.cpp", null, false, false, true), plain(", "),
        new Span("the page", "https://example.com/x", false, false, false),
        plain(", file_name_here, 2 * 3 and *stars*")),
        Notes.read("**bold**, *it*, _lic_, `a.cpp`, [the page](https://example.com/x), "
            + "file_name_here, 2 * 3 and \\*stars\\*").get(0).spans());
  }

  @Test
  void arabicNotesReadRightToLeft() {
    assertTrue(Notes.rightToLeft("## 2.0\n- إصلاح الأخطاء في `backup.cpp`"));
    assertTrue(Notes.rightToLeft("תיקונים"));
    assertFalse(Notes.rightToLeft("Fixes: إصلاح"));
    assertFalse(Notes.rightToLeft(""));
  }

  private static Span plain(String text) {
    return new Span(text, null, false, false, false);
  }
}
