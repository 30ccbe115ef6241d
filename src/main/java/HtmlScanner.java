/*
 * Turns a byte stream into an ordered series of text and tag callbacks on a Sink, using a
 * single-pass character state machine. scan decodes the stream with the given charset, falling
 * back to the platform default if that charset is unsupported, and reads 1024-char chunks. Its
 * text and tag buffers and its state persist across chunk boundaries, so a tag split between reads
 * is still emitted once. Pending text is flushed before each reported tag to keep document order.
 * The sink stops the scan by returning false from any callback or from alive.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Streaming tag scanner. Reads chunks from a stream and splits raw HTML
 * into text segments and <tag ...> tokens without materializing the whole
 * document as one String. <script>/<style> contents, comments, and
 * <!...>/<?...> tags are dropped. Attribute parsing is left to the caller
 * (the raw attribute string is passed through).
 */
final class HtmlScanner {

    interface Sink {
        /** text / content chunk (whitespace pre-collapsed by the scanner) */
        boolean text(String chunk);
        /** tag: lowercased name, closing flag, raw attribute string (the
            trimmed rest of the tag after the name, without the '>') */
        boolean tag(String name, boolean closing, String attrs);
        /** false to stop early */
        boolean alive();
    }

    /**
     * Only ASCII letters count, so "<2" or a '<' followed by a non-ASCII letter is kept as text.
     */
    private static boolean letter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    static void scan(InputStream in, String charset, Sink sink) throws IOException {
        InputStreamReader r;
        try { r = new InputStreamReader(in, charset); }
        catch (UnsupportedEncodingException e) { r = new InputStreamReader(in); }
        char[] buf = new char[1024];

        // TAG follows a '<', and BANG accumulates the tag body until an unquoted '>'. COMMENT is
        // inside "<!--", SKIP is inside a script or style body, and CLOSE consumes the rest of
        // that body's end tag.
        final int TEXT = 0, TAG = 1, BANG = 2, COMMENT = 3, SKIP = 4, CLOSE = 5;
        int state = TEXT;
        StringBuffer text = new StringBuffer(256);
        StringBuffer tag = new StringBuffer(128);
        char quote = 0;          // active attribute quote inside a tag
        String skipName = null;  // script/style being skipped
        // Number of characters of "</" plus skipName matched so far.
        int skipMatch = 0;
        int bangDash = 0;
        // True once a space has been emitted, so a run of whitespace or control characters
        // collapses to one space; any visible character or reported tag resets it.
        boolean wsRun = false;
        int n;
        while ((n = r.read(buf, 0, buf.length)) != -1) {
            // alive is polled once per chunk; callbacks returning false stop the scan immediately
            // instead.
            if (!sink.alive()) return;
            for (int i = 0; i < n; i++) {
                char c = buf[i];
                switch (state) {
                case TEXT:
                    if (c == '<') {
                        state = TAG;
                    } else if (c <= ' ') {
                        if (!wsRun) { text.append(' '); wsRun = true; }
                        // The flush threshold is only tested on whitespace, so a long run without
                        // whitespace keeps growing the buffer until the next space or tag.
                        if (text.length() > 3000) {
                            if (!sink.text(text.toString())) return;
                            text.setLength(0);
                        }
                    } else {
                        text.append(c);
                        wsRun = false;
                    }
                    break;
                case TAG:
                    if (c == '/' || c == '!' || c == '?' || letter(c)) {
                        state = BANG;
                        tag.setLength(0);
                        quote = 0;
                        tag.append(c);
                    } else {
                        text.append('<');   // stray '<': treat as text
                        wsRun = false;
                        state = TEXT;
                        // Decrementing i makes the loop hand the same char to the TEXT state. So
                        // "1 <2" yields the text "1 <2", and in "<<a>" the second '<' starts the
                        // tag.
                        i--;                // reprocess c as text
                    }
                    break;
                case BANG:
                    // A '>' inside a quoted attribute value does not end the tag.
                    if (quote == 0 && c == '>') {
                        state = TEXT;
                        String t = tag.toString();
                        tag.setLength(0);
                        // empty, <!...> and <?...> tags are dropped
                        if (t.length() == 0) break;
                        // This also drops declarations such as <!DOCTYPE ...>. Text on both sides
                        // of a dropped tag stays in one buffer.
                        if (t.charAt(0) == '!' || t.charAt(0) == '?') break;
                        if (text.length() > 0) {
                            if (!sink.text(text.toString())) return;
                            text.setLength(0);
                        }
                        wsRun = false;
                        boolean closing = t.charAt(0) == '/';
                        int nameStart = closing ? 1 : 0;
                        int nameEnd = nameStart;
                        while (nameEnd < t.length() && t.charAt(nameEnd) > ' '
                                && t.charAt(nameEnd) != '/') nameEnd++;
                        // "</>" or "</ x>" has an empty name and is dropped.
                        if (nameEnd == nameStart) break;
                        String name = t.substring(nameStart, nameEnd).toLowerCase();
                        // A self-closing "<script/>" is reported as an ordinary tag. Otherwise
                        // neither the opening script/style tag nor its end tag ever reaches the
                        // sink.
                        if (!closing && (name.equals("script") || name.equals("style"))
                                && !t.endsWith("/")) {
                            skipName = name;
                            skipMatch = 0;
                            state = SKIP;
                            break;
                        }
                        String attrs = nameEnd < t.length() ? t.substring(nameEnd).trim() : "";
                        if (!sink.tag(name, closing, attrs)) return;
                    } else {
                        if (quote != 0) {
                            if (c == quote) quote = 0;
                        } else if (c == '"' || c == '\'') {
                            // a quote opens a quoted region only when it
                            // follows '=' (whitespace allowed in between), so
                            // stray apostrophes inside values are ignored
                            int k = tag.length() - 1;
                            while (k >= 0 && tag.charAt(k) <= ' ') k--;
                            // For example, in alt="don't" the apostrophe follows 'n', not '=', so
                            // it never opens a quote, and the tag still ends at its '>'.
                            if (k >= 0 && tag.charAt(k) == '=') quote = c;
                        }
                        // Characters past 2000 are dropped, but quote and '>' tracking still see
                        // them, so an oversized tag still ends correctly.
                        if (tag.length() < 2000) tag.append(c);
                        // comment start <!--
                        if (tag.length() == 3 && tag.charAt(0) == '!'
                                && tag.charAt(1) == '-' && tag.charAt(2) == '-') {
                            state = COMMENT;
                            bangDash = 0;
                            tag.setLength(0);
                        }
                    }
                    break;
                case COMMENT: // inside comment, waiting for -->
                    // bangDash counts consecutive dashes, so "--->" also ends the comment, while
                    // "-- >" does not because the space resets the count.
                    if (c == '-') bangDash++;
                    else if (c == '>' && bangDash >= 2) state = TEXT;
                    else bangDash = 0;
                    break;
                case SKIP: {
                    // look for </name case-insensitively
                    char lc = (c >= 'A' && c <= 'Z') ? (char) (c + 32) : c;
                    // match sequence: < / n a m e
                    int sl = skipName.length() + 2;
                    char expect = (skipMatch == 0) ? '<' : (skipMatch == 1) ? '/'
                            : skipName.charAt(skipMatch - 2);
                    if (lc == expect) {
                        skipMatch++;
                        if (skipMatch == sl) {
                            // Whatever follows the matched name, up to '>', is consumed in CLOSE.
                            state = CLOSE;
                            skipMatch = 0;
                        }
                    } else {
                        // A mismatching '<' counts as a fresh first match, so in "<</script>" the
                        // second '<' restarts matching and the end tag is still found.
                        skipMatch = (c == '<') ? 1 : 0;
                    }
                    break;
                }
                default: // CLOSE: rest of the closing tag, waiting for '>'
                    if (c == '>') state = TEXT;
                    break;
                }
            }
        }
        // The sink's return value no longer matters here, and a tag still open at end of stream is
        // discarded.
        if (text.length() > 0) sink.text(text.toString());
    }
}
