/*
 * Checks the streaming HTML scanner by feeding it byte strings and recording every Sink callback
 * as one flat list of strings, which each test compares with an expected list. The scan helper
 * writes text as "T:" entries and tags in angle-bracket form. Its tag counter lets a test make the
 * sink return false and stop the scan early. The cases cover a tag that crosses a read boundary,
 * skipped script and style bodies, quoting inside attributes, comments and declarations, stray
 * brackets, and an unknown charset.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class HtmlScannerTest {

    /** Records the callbacks as "T:text" and "<name attrs>" / "</name>"; stops after stopAt tags. */
    static List<String> scan(String html, int stopAt) throws IOException {
        List<String> out = new ArrayList<>();
        // The string is encoded and scanned as UTF-8, so bytes and charset name agree; the
        // anonymous Sink holds its own tag counter, so each call of scan starts from zero.
        HtmlScanner.scan(new ByteArrayInputStream(html.getBytes("UTF-8")), "UTF-8", new HtmlScanner.Sink() {
            int tags;
            public boolean text(String chunk) { out.add("T:" + chunk); return true; }
            public boolean tag(String name, boolean closing, String attrs) {
                // Attributes arrive as one raw string, and a space is added only when it is
                // non-empty, so a bare tag prints as "<p>" and a self-closing one as "<script />".
                out.add(closing ? "</" + name + ">" : "<" + name + (attrs.isEmpty() ? "" : " " + attrs) + ">");
                // Pre-increment: with stopAt 2 the first tag returns true (1 < 2) and the second
                // returns false (2 < 2), so the second tag is the last one recorded.
                return ++tags < stopAt;
            }
            public boolean alive() { return true; }
        });
        return out;
    }

    static List<String> scan(String html) throws IOException {
        // With Integer.MAX_VALUE as stopAt, ++tags < stopAt holds for any input these tests use,
        // so the whole document is reported.
        return scan(html, Integer.MAX_VALUE);
    }

    @Test
    public void tagSplitAcrossReadChunksIsReportedOnce() throws IOException {
        // The filler puts the start of the anchor tag at byte 1020, just short of a 1024-byte
        // boundary, so a block read of that size would end inside the tag's attribute.
        String pad = "x".repeat(1020);
        assertEquals(List.of("T:" + pad, "<a href=\"/r/nokia\">", "T:link", "</a>"),
            scan(pad + "<a href=\"/r/nokia\">link</a>"));
    }

    @Test
    public void scriptAndStyleBodiesAreSkipped() throws IOException {
        // The script body holds a '<' comparison and a quoted "</p>", and neither comes out as a
        // tag; the style end tag matches despite its different case and the space before '>'. Only
        // the real closing p is reported.
        assertEquals(List.of("T:a", "T:b", "T:c", "</p>"),
            scan("a<script>if (x < y) document.write(\"</p>\");</script>b<STYLE>p{}</Style >c</p>"));
        // a mismatching '<' restarts the end-tag match; a self-closing script is an ordinary tag
        assertEquals(List.of("T:a", "T:b"), scan("a<script><</script>b"));
        // The self-closing script comes back as name "script" with attrs "/", and the following z
        // is still plain text rather than a skipped body.
        assertEquals(List.of("<script />", "T:z"), scan("<script />z"));
    }

    @Test
    public void quotesOnlyCountAfterAnEqualsSign() throws IOException {
        // The '>' inside the double-quoted value follows an equals sign, so it does not end the
        // tag and alt keeps "a > b"; single quotes behave the same way.
        assertEquals(List.of("<img alt=\"a > b\" title='c'>", "T:x"), scan("<img alt=\"a > b\" title='c'>x"));
        // The apostrophe in don't does not follow an equals sign, so it opens no quote and the
        // first '>' closes the tag.
        assertEquals(List.of("<a title=don't>", "T:y", "</a>"), scan("<a title=don't>y</a>"));
    }

    @Test
    public void commentsDeclarationsAndStrayBrackets() throws IOException {
        // Neither the comment, with its inner "--" and fake p tag, nor the DOCTYPE produces a
        // callback; the text around them comes out as one chunk "a b", with the newline and space
        // collapsed.
        assertEquals(List.of("T:a b"), scan("a<!-- <p> -- x --->\n <!DOCTYPE html>b"));
        // A '<' followed by a digit does not start a tag and stays in the text; the tab, newline
        // and space run becomes one space, giving "1 <2 and".
        assertEquals(List.of("T:1 <2 and", "<b>"), scan("1 <2\t\n and<b>"));
        // The dropped empty tag still splits the text into two chunks, and a '<' followed by a
        // space is left as text.
        assertEquals(List.of("T:q", "T:< /x>"), scan("q</>< /x>"));   // an empty name is dropped
    }

    @Test
    public void sinkStopsTheScan() throws IOException {
        // The sink returns false on "</p>", the second tag, so nothing from the second paragraph
        // reaches the list.
        assertEquals(List.of("<p>", "T:one", "</p>"), scan("<p>one</p><p>two</p>", 2));
    }

    @Test
    public void unknownCharsetFallsBackToTheDefault() throws IOException {
        List<String> out = new ArrayList<>();
        // The input is plain ASCII, so it decodes the same under whatever default the scanner
        // falls back to; what is checked is that an unknown charset name does not stop the text
        // from coming through.
        HtmlScanner.scan(new ByteArrayInputStream("<i>ok</i>".getBytes()), "no-such-charset", new HtmlScanner.Sink() {
            public boolean text(String chunk) { out.add(chunk); return true; }
            // Tags are ignored here and only the text chunks are collected.
            public boolean tag(String name, boolean closing, String attrs) { return true; }
            public boolean alive() { return true; }
        });
        assertEquals(List.of("ok"), out);
    }
}
