/*
 * Static helpers for a MIDP client that fetches HTML pages over HttpConnection, reads them line by
 * line and pulls links, attributes, scores and images out of the raw markup. The fetchers follow
 * redirects themselves: openPage throws on any failure, and openHttp returns null instead;
 * openHttp is the one behind downloadAndScaleImage. readLines turns a byte stream into decoded
 * lines for a LineHandler. The many small predicates sort those lines and anchors by plain
 * substring tests. URL helpers make links absolute against SITE and wrap image addresses in the
 * PROXY resizing endpoint. No mutable state is kept: every method works only on its arguments and
 * the constant tables.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/** Stateless parsing and MIDP HTTP helpers. */
final class Util {
    /**
     * Base for every relative link: cleanUrl and absoluteUrl prepend it, and PROXY is built from
     * it.
     */
    static final String SITE = "http://www.retroreddit.com";
    /**
     * The image URL is appended after this prefix as it stands, so later parameters such as size
     * are added with '&'.
     */
    static final String PROXY = SITE + "/image.php?url=";
    /**
     * Capacity of the line buffer in readLines; a longer line is handed to the handler in pieces.
     */
    static final int LINE_MAX = 4096;
    /**
     * Cap on the reported Content-Length used by the two-argument downloadAndScaleImage (100 KiB =
     * 102400 bytes).
     */
    static final int MAX_IMAGE_BYTES = 100 * 1024;

    /**
     * Single lowercase words that isIgnoredMenuText matches against link text once everything but
     * the letters a-z has been removed.
     */
    private static final String[] MENU_WORDS = {
        "all", "askreddit", "movies", "gaming", "worldnews", "news", "todayilearned",
        "programming", "vintagecomputing", "retrobattlestations", "top", "new", "hot",
        "rising", "controversial", "best", "next", "prev", "previous", "more", "older", "newer"
    };

    static final int THUMB_DEFAULT = 48;

    /**
     * Scans a raw tag body for name[=value] pairs and returns the entity-decoded value of the
     * first name that lowercases to want, or null. want must already be lowercase. The tag's own
     * name is read as a name with an empty value, so it does no harm. Example: for the body img
     * SRC='a.png' alt=x with want "src", the result is a.png.
     */
    static String attr(String tag, String want) {
        int i = 0;
        int len = tag.length();
        while (i < len) {
            while (i < len && (tag.charAt(i) <= ' ' || tag.charAt(i) == '/')) i++;
            int ns = i;
            while (i < len && tag.charAt(i) > ' ' && tag.charAt(i) != '=' && tag.charAt(i) != '/') i++;
            String name = tag.substring(ns, i);
            while (i < len && tag.charAt(i) <= ' ') i++;

            // A name with no '=' yields an empty value, so a bare attribute like "selected"
            // returns "" rather than null.
            String value = "";
            if (i < len && tag.charAt(i) == '=') {
                i++;
                while (i < len && tag.charAt(i) <= ' ') i++;
                if (i < len && (tag.charAt(i) == '"' || tag.charAt(i) == '\'')) {
                    char quote = tag.charAt(i++);
                    int end = tag.indexOf(quote, i);
                    // A quote with no closing match takes the rest of the tag as the value.
                    if (end == -1) end = len;
                    value = tag.substring(i, end);
                    // Moves past the closing quote; when the quote was unterminated this lands at
                    // len + 1, which still ends the loop.
                    i = end + 1;
                } else {
                    int end = i;
                    while (end < len && tag.charAt(end) > ' ') end++;
                    value = tag.substring(i, end);
                    i = end;
                }
            }

            if (name.length() > 0 && name.toLowerCase().equals(want)) {
                return decodeEntities(value);
            }
        }
        return null;
    }

    /**
     * Reads at most five leading digits of the attribute, so the result lies between 0 and 99999.
     * "120px" gives 120. It returns -1 when the attribute is missing or does not start with a
     * digit.
     */
    static int intAttr(String tag, String want) {
        String v = attr(tag, want);
        if (v == null) return -1;
        int n = 0;
        int j = 0;
        while (j < v.length() && v.charAt(j) >= '0' && v.charAt(j) <= '9' && j < 5) {
            n = n * 10 + (v.charAt(j) - '0');
            j++;
        }
        return j == 0 ? -1 : n;
    }

    /**
     * Case-insensitive substring test on a div tag's attributes for nested-reply markers; an empty
     * string is never an indent.
     */
    static boolean isIndentDiv(String divAttrs) {
        if (divAttrs.length() == 0) return false;
        String t = divAttrs.toLowerCase();
        return t.indexOf("child") != -1
            || t.indexOf("repl") != -1
            || t.indexOf("indent") != -1;
    }

    /**
     * Case-insensitive substring test: any of the listed id or class forms marks the start of the
     * comments section.
     */
    static boolean isCommentMarker(String attrs) {
        String t = attrs.toLowerCase();
        if (t.indexOf("commentarea") != -1) return true;
        return t.indexOf("id=\"comments\"") != -1
            || t.indexOf("id='comments'") != -1
            || t.indexOf("id=comments") != -1
            || t.indexOf("class=\"comments\"") != -1;
    }

    /**
     * True for links that never load a page: in-page fragments, script calls, mail and phone
     * links.
     */
    static boolean isDeadHref(String h) {
        return h.startsWith("#")
            || h.startsWith("javascript:")
            || h.startsWith("mailto:")
            || h.startsWith("tel:");
    }

    /**
     * Case-insensitive exact match against the six listing sort names.
     */
    static boolean isSortWord(String w) {
        w = w.toLowerCase();
        return w.equals("hot") || w.equals("new") || w.equals("top") || w.equals("rising")
            || w.equals("controversial") || w.equals("best");
    }

    /**
     * Two post links count as the same post when both hold a /comments/<id>/ segment with the same
     * id, whatever the title slug or query. Example: .../comments/abc/x and .../comments/abc/y?s=1
     * both give "abc", so the result is true. Without ids on both sides, the links are compared
     * with their query strings removed. A null argument is always false.
     */
    static boolean samePost(String a, String b) {
        if (a == null || b == null) return false;
        String aid = extractAttribute(a, "/comments/", "/");
        String bid = extractAttribute(b, "/comments/", "/");
        if (aid.length() > 0 && bid.length() > 0) return aid.equals(bid);
        int ai = a.indexOf('?');
        int bi = b.indexOf('?');
        a = ai == -1 ? a : a.substring(0, ai);
        b = bi == -1 ? b : b.substring(0, bi);
        return a.equals(b);
    }

    /**
     * Short texts only (at most 24 characters), such as "12 comments" or "3 replies", count as a
     * comment-count link.
     */
    static boolean isCountText(String text) {
        String t = text.toLowerCase();
        if (t.length() > 24) return false;
        if (t.indexOf("comment") != -1) return true;
        return t.endsWith("replies")
            || t.endsWith("reply")
            || t.equals("discuss")
            || t.equals("discussion");
    }

    /**
     * Accepts compact numbers such as 1.2k or 3,400. Every character must be a digit or one of . ,
     * k K m M, and at least one digit is required. "k" alone and "12 points" both fail.
     */
    static boolean isScoreText(String text) {
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') n++;
            else if (c != '.' && c != ',' && c != 'k' && c != 'K' && c != 'm' && c != 'M') {
                return false;
            }
        }
        return n > 0;
    }

    /**
     * Splits text that starts with a score followed by a score word. It returns the score and
     * whatever follows, or null when the text does not start that way. Example: for "1.2k points,
     * 3 hours ago", the number ends at index 3, k moves it to 4, the space is skipped and the word
     * "points" ends at 11. The rest then loses its leading comma, so the result is {"1.2k", "3
     * hours ago"}.
     */
    static String[] splitScore(String text) {
        int i = 0;
        int n = text.length();
        while (i < n && (
            (text.charAt(i) >= '0' && text.charAt(i) <= '9')
            || text.charAt(i) == '.'
            || text.charAt(i) == ',')) {
            i++;
        }
        // The first character must be a digit, so texts like ".5 points" are rejected even though
        // the loop accepted them.
        if (i == 0 || text.charAt(0) < '0' || text.charAt(0) > '9') return null;
        if (i < n && (text.charAt(i) == 'k' || text.charAt(i) == 'K'
            || text.charAt(i) == 'm' || text.charAt(i) == 'M')) i++;
        while (i < n && text.charAt(i) == ' ') i++;
        int ws = i;
        while (i < n && (
            (text.charAt(i) >= 'a' && text.charAt(i) <= 'z')
            || (text.charAt(i) >= 'A' && text.charAt(i) <= 'Z'))) {
            i++;
        }
        String word = text.substring(ws, i).toLowerCase();
        if (!word.equals("point") && !word.equals("points") && !word.equals("pts")
            && !word.equals("pt") && !word.equals("upvote") && !word.equals("upvotes")
            && !word.equals("vote") && !word.equals("votes") && !word.equals("score")) return null;
        // Leading separator characters (comma, bar, dash, bullet) are stripped repeatedly so the
        // rest starts with real text.
        String rest = text.substring(i).trim();
        while (rest.length() > 0 && (
            rest.charAt(0) == ',' || rest.charAt(0) == '|'
            || rest.charAt(0) == '-' || rest.charAt(0) == '\u2022')) {
            rest = rest.substring(1).trim();
        }
        // i - word.length() is where the score word starts, so this slice is the number and its
        // suffix without the word.
        return new String[] { text.substring(0, i - word.length()).trim(), rest };
    }

    /**
     * Heuristic for a submission's byline or score line: short (at most 140 characters) and
     * holding a score, age, author or comment marker.
     */
    static boolean isMetaLine(String text) {
        if (text.length() > 140) return false;
        String t = text.toLowerCase();
        return t.indexOf(" point") != -1
            || t.indexOf("upvote") != -1
            || t.indexOf(" ago") != -1
            || t.indexOf("submitted") != -1
            || t.startsWith("by ")
            || t.indexOf(" by ") != -1
            || t.indexOf("comment") != -1;
    }

    /**
     * A comment header must link to a user page. Its text must then be short (40 characters or
     * fewer) or hold a score, an age or a separator character; anything over 160 characters is
     * rejected.
     */
    static boolean isCommentHeader(String text, String href) {
        if (href == null || text.length() > 160) return false;
        if (href.indexOf("/user/") == -1 && href.indexOf("/u/") == -1) return false;
        String t = text.toLowerCase();
        return text.length() <= 40
            || t.indexOf("point") != -1
            || t.indexOf(" ago") != -1
            || t.indexOf('|') != -1
            || text.indexOf('\u2022') != -1
            || text.indexOf('\u00b7') != -1;
    }

    /**
     * Drops a leading bracketed toggle of at most three characters, so "[-] text" becomes "text",
     * while "[deleted] text" is kept whole.
     */
    static String cleanCommentText(String text) {
        text = text.trim();
        if (text.startsWith("[")) {
            int end = text.indexOf(']');
            if (end > 0 && end <= 3) text = text.substring(end + 1).trim();
        }
        return text;
    }

    /**
     * Replaces typographic quotes, dashes, the ellipsis and the no-break space with ASCII
     * equivalents. The first loop lets text with none of them come back as the same instance, with
     * no copy made.
     */
    static String asciiPunct(String text) {
        int n = text.length();
        boolean special = false;
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            // True exactly for U+00A0 or any character from U+2010 through U+2026, the range
            // holding every character mapped below.
            if (c >= '\u00a0' && (c <= '\u00a0' || (c >= '\u2010' && c <= '\u2026'))) {
                special = true;
                break;
            }
        }
        if (!special) return text;
        StringBuffer out = new StringBuffer(n + 8);
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            if (c == '\u2018' || c == '\u2019' || c == '\u201a') out.append('\'');
            else if (c == '\u201c' || c == '\u201d' || c == '\u201e') out.append('"');
            else if (c == '\u2013' || c == '\u2014' || c == '\u2010' || c == '\u2011') out.append('-');
            else if (c == '\u2026') out.append("...");
            else if (c == '\u00a0') out.append(' ');
            else out.append(c);
        }
        return out.toString();
    }

    /**
     * Points an image at the proxy with a given size. Proxy URLs keep their parameters and have
     * any existing size replaced. Example: /image.php?url=x&size=48 with px 96 becomes SITE +
     * /image.php?url=x&size=96; anything else is wrapped as PROXY + url + &size=px.
     */
    static String withSize(String url, int px) {
        url = absoluteUrl(url);
        if (url.indexOf("image.php") != -1) {
            url = stripParam(url, "size");
            return url + (url.indexOf('?') == -1 ? "?" : "&") + "size=" + px;
        }
        return PROXY + url + "&size=" + px;
    }

    /**
     * Two image URLs show the same picture when they are equal after removing their size
     * parameter.
     */
    static boolean samePicture(String a, String b) {
        return stripParam(a, "size").equals(stripParam(b, "size"));
    }

    /**
     * Proxy URLs always count as images; other URLs are judged by the file extension of the path
     * with query and fragment removed.
     */
    static boolean isImageUrl(String url) {
        if (url == null) return false;
        String path = url.toLowerCase();
        if (path.indexOf("image.php") != -1) return true;
        int q = path.indexOf('?');
        if (q != -1) path = path.substring(0, q);
        int h = path.indexOf('#');
        if (h != -1) path = path.substring(0, h);
        return path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png")
            || path.endsWith(".gif") || path.endsWith(".bmp") || path.endsWith(".webp");
    }

    /**
     * Rejects inline data, icon and layout images, and SVG, as thumbnails; isJunkImage uses a
     * wider list.
     */
    static boolean isJunkThumb(String src) {
        String v = src.toLowerCase();
        return v.startsWith("data:")
            || v.indexOf("favicon") != -1
            || v.indexOf("sprite") != -1
            || v.indexOf("spacer") != -1
            || v.indexOf(".svg") != -1;
    }

    /**
     * Matches a short (at most 32 characters) comments section heading, including a counted form
     * such as "1,234 comments".
     */
    static boolean isCommentsHeading(String s) {
        s = s.trim().toLowerCase();
        if (s.length() > 32) return false;
        if (s.equals("comments") || s.equals("all comments") || s.equals("comment")
            || s.startsWith("comments (") || s.startsWith("sorted by")) return true;
        // Skips a leading count made of digits, commas and dots; the remainder must then be
        // exactly "comments" or "comment".
        int i = 0;
        while (i < s.length() && ((s.charAt(i) >= '0' && s.charAt(i) <= '9')
            || s.charAt(i) == ',' || s.charAt(i) == '.')) i++;
        return i > 0 && (s.substring(i).trim().equals("comments")
            || s.substring(i).trim().equals("comment"));
    }

    /**
     * Recognises the site's own short header or sort-bar line by its leading name or a "hot | new"
     * run, each with a length limit.
     */
    static boolean isHeaderLine(String text) {
        String t = text.toLowerCase();
        return (t.startsWith("retroreddit") && t.length() < 90)
            || (t.indexOf("hot | new") != -1 && t.length() < 60);
    }

    /**
     * Flags banner and notice text that belongs to the page frame rather than to content.
     */
    static boolean isChromeText(String text) {
        String t = text.toLowerCase();
        return t.indexOf("unofficial") != -1
            || t.indexOf("not affiliated") != -1
            || t.indexOf("read-only") != -1
            || t.indexOf("view more") != -1
            || t.indexOf("i understand") != -1;
    }

    /**
     * True when the path right after the site host starts with "verify", which openPage treats as
     * the gate page.
     */
    static boolean isGateUrl(String url) {
        if (url == null) return false;
        String path = url.toLowerCase();
        int at = path.indexOf("retroreddit.com/");
        if (at == -1) return false;
        // The 16 skips exactly the host-and-slash marker just found.
        path = path.substring(at + 16);
        return path.startsWith("verify");
    }

    /**
     * Opens url with GET and follows up to five redirects (301, 302, 303, 307, 308), resolving
     * each Location with absoluteUrl. It returns the open connection on 200, and the caller must
     * close it. It throws IOException("GATE") if either the final URL or a redirect target is the
     * gate page, and IOException("HTTP <status>") on any other status. Running out of attempts
     * throws IOException("HTTP redirects").
     */
    static HttpConnection openPage(String url) throws IOException {
        for (int i = 0; i < 5; i++) {
            HttpConnection c = (HttpConnection) Connector.open(url);
            try {
                c.setRequestMethod(HttpConnection.GET);
                // Some MIDP implementations reject extra request headers, so a failure here is
                // ignored and the request goes out without Accept.
                try { c.setRequestProperty("Accept", "text/html,*/*;q=0.5"); }
                catch (Exception ignored) {}
                int status = c.getResponseCode();
                if (status == HttpConnection.HTTP_OK) {
                    // getURL is checked as well, because a platform may follow redirects itself
                    // and land on the gate page with a 200.
                    if (isGateUrl(c.getURL())) {
                        c.close();
                        throw new IOException("GATE");
                    }
                    return c;
                }
                if (status == HttpConnection.HTTP_MOVED_PERM
                    || status == HttpConnection.HTTP_MOVED_TEMP
                    || status == HttpConnection.HTTP_SEE_OTHER
                    || status == HttpConnection.HTTP_TEMP_REDIRECT
                    || status == 308) {
                    String loc = c.getHeaderField("Location");
                    c.close();
                    if (loc == null || loc.length() == 0) {
                        throw new IOException("HTTP " + status);
                    }
                    url = absoluteUrl(loc);
                    // A redirect to the gate page fails at once without another request.
                    if (isGateUrl(url)) throw new IOException("GATE");
                    continue;
                } else {
                    c.close();
                    throw new IOException("HTTP " + status);
                }
            } catch (IOException e) {
                // Every IOException, including the ones thrown above, passes through here, so the
                // connection is always closed before the exception leaves.
                try { c.close(); } catch (Exception ignored) {}
                throw e;
            }
        }
        throw new IOException("HTTP redirects");
    }

    /**
     * Any http or https link that does not mention the site host is external; relative links never
     * are.
     */
    static boolean isExternal(String url) {
        return url.startsWith("http") && url.indexOf("retroreddit.com") == -1;
    }

    static String pathOf(String url) {
        if (url == null) return "";
        int scheme = url.indexOf("://");
        if (scheme != -1) {
            int slash = url.indexOf('/', scheme + 3);
            url = slash == -1 ? "/" : url.substring(slash);
        }
        int i = url.indexOf('?');
        if (i != -1) url = url.substring(0, i);
        i = url.indexOf('#');
        if (i != -1) url = url.substring(0, i);
        while (url.length() > 1 && url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url.toLowerCase();
    }

    /**
     * Reads the stream in 512-byte chunks and passes each '\n'-terminated line, decoded by decode,
     * to handler.onLine. A false return stops reading at once. isAlive is checked once per chunk.
     * A '\r' before the newline stays in the line. A final line without a newline is still
     * delivered unless the handler stopped earlier.
     */
    static void readLines(InputStream in, boolean ansi, LineHandler handler) throws IOException {
        byte[] chunk = new byte[512];
        byte[] line = new byte[LINE_MAX];
        int len = 0;
        int n;
        boolean go = true;
        while (go && (n = in.read(chunk)) != -1) {
            if (!handler.isAlive()) return;
            for (int i = 0; i < n; i++) {
                byte b = chunk[i];
                if (b == '\n') {
                    go = handler.onLine(decode(line, len, ansi));
                    len = 0;
                    if (!go) break;
                } else {
                    // When the buffer fills up, it cuts after the last '>' so a tag is not split
                    // across two lines. Example: with the last '>' at index 4000, bytes 0 to 4000
                    // are emitted and the remaining 95 move to the front. With no '>', cut is len
                    // - 1 and the whole buffer is emitted.
                    if (len == line.length) {
                        // Buffer full: emit up to the last '>' and keep the remainder.
                        int cut = len - 1;
                        for (int k = len - 1; k >= 0; k--) {
                            if (line[k] == '>') { cut = k; break; }
                        }
                        go = handler.onLine(decode(line, cut + 1, ansi));
                        len -= cut + 1;
                        if (len > 0) System.arraycopy(line, cut + 1, line, 0, len);
                        if (!go) break;
                    }
                    line[len++] = b;
                }
            }
        }
        if (go && len > 0) handler.onLine(decode(line, len, ansi));
    }

    /**
     * With ansi set, or if UTF-8 decoding throws, each byte becomes the char of the same value 0
     * to 255, which is the ISO-8859-1 mapping.
     */
    static String decode(byte[] data, int len, boolean ansi) {
        if (!ansi) {
            try {
                return new String(data, 0, len, "UTF-8");
            } catch (Exception ignored) {}
        }
        char[] c = new char[len];
        for (int i = 0; i < len; i++) c[i] = (char) (data[i] & 0xff);
        return new String(c);
    }

    /**
     * Checks a Content-Type value for ISO-8859-1, latin1 or windows-1252; null gives false.
     */
    static boolean isLatin1(String ct) {
        if (ct == null) return false;
        ct = ct.toLowerCase();
        return ct.indexOf("8859-1") != -1
            || ct.indexOf("latin1") != -1
            || ct.indexOf("1252") != -1;
    }

    /**
     * Lighter fetcher for images: it uses the default request and follows up to four redirects
     * (301, 302, 303, 307). It returns null rather than throwing for other statuses, a missing
     * Location or too many redirects. Transport errors still throw. A returned connection is open
     * and owned by the caller.
     */
    static HttpConnection openHttp(String url) throws IOException {
        for (int r = 0; r < 4; r++) {
            HttpConnection c = (HttpConnection) Connector.open(url);
            try {
                int status = c.getResponseCode();
                if (status == HttpConnection.HTTP_OK) {
                    return c;
                }
                if (status == HttpConnection.HTTP_MOVED_PERM
                    || status == HttpConnection.HTTP_MOVED_TEMP
                    || status == HttpConnection.HTTP_SEE_OTHER
                    || status == HttpConnection.HTTP_TEMP_REDIRECT) {
                    String loc = c.getHeaderField("Location");
                    c.close();
                    if (loc == null || loc.length() == 0) return null;
                    url = absoluteUrl(loc);
                } else {
                    c.close();
                    return null;
                }
            } catch (IOException e) {
                try { c.close(); } catch (Exception ignored) {}
                throw e;
            }
        }
        return null;
    }

    /**
     * Null becomes "". The doubled slash before /r/ is collapsed, and anything not starting with
     * http is made absolute against SITE.
     */
    public static String cleanUrl(String url) {
        if (url == null) return "";
        url = replaceString(url, "retroreddit.com//r/", "retroreddit.com/r/");
        if (!url.startsWith("http")) {
            url = url.startsWith("/") ? SITE + url : SITE + "/" + url;
        }
        return url;
    }

    /**
     * Resolves an href against SITE only, not against the current page. Protocol-relative //host
     * links get http:, and a bare relative name gets SITE + "/".
     */
    static String absoluteUrl(String href) {
        if (href.startsWith("http")) return href;
        if (href.startsWith("//")) return "http:" + href;
        if (href.startsWith("/")) return SITE + href;
        return SITE + "/" + href;
    }

    static String toRetroUrl(String t) {
        t = t.trim();
        if (t.startsWith("https://")) t = "http://" + t.substring(8);
        if (t.indexOf("://") == -1 && (
            t.startsWith("www.") || t.startsWith("old.") || t.startsWith("m.")
            || t.startsWith("np.") || t.startsWith("reddit.com")
            || t.startsWith("retroreddit.com"))) {
            t = "http://" + t;
        }
        if (t.indexOf("retroreddit.com") == -1) {
            t = replaceString(t, "://www.reddit.com", "://www.retroreddit.com");
            t = replaceString(t, "://old.reddit.com", "://www.retroreddit.com");
            t = replaceString(t, "://np.reddit.com", "://www.retroreddit.com");
            t = replaceString(t, "://m.reddit.com", "://www.retroreddit.com");
            t = replaceString(t, "://reddit.com", "://www.retroreddit.com");
        }
        return t;
    }

    /**
     * Takes the first double-quoted href, or failing that a single-quoted one. Only &amp; is
     * unescaped, and the result is "" when neither form exists.
     */
    static String hrefOf(String anchor) {
        String href = extractAttribute(anchor, "href=\"", "\"");
        if (href.length() == 0) href = extractAttribute(anchor, "href='", "'");
        return replaceString(href, "&amp;", "&");
    }

    /**
     * Same approach as hrefOf for src, with the uppercase double-quoted SRC as a last try.
     */
    static String imgSrc(String tag) {
        String src = extractAttribute(tag, "src=\"", "\"");
        if (src.length() == 0) src = extractAttribute(tag, "src='", "'");
        if (src.length() == 0) src = extractAttribute(tag, "SRC=\"", "\"");
        return replaceString(src, "&amp;", "&");
    }

    /**
     * Appends the src of every <img or <IMG tag in html to out, in document order, skipping tags
     * with no src. Mixed-case spellings are not matched.
     */
    static void allImgSrc(String html, Vector out) {
        int i = 0;
        for (;;) {
            int a = html.indexOf("<img", i);
            int b = html.indexOf("<IMG", i);
            // Chooses whichever of the two spellings comes first, ignoring a -1 from the other
            // search.
            int tag = a == -1 ? b : (b == -1 ? a : (a < b ? a : b));
            if (tag == -1) return;
            int end = html.indexOf('>', tag);
            if (end == -1) end = html.length();
            String s = imgSrc(html.substring(tag, end));
            if (s.length() > 0) out.addElement(s);
            // Resumes after the tag's '>' so the next search cannot find the same tag again.
            i = end > tag ? end : tag + 4;
        }
    }

    /**
     * Unlike withSize, it leaves proxy URLs untouched and neither resolves relative sources nor
     * replaces an existing size.
     */
    static String proxyScaled(String src, int size) {
        if (src.indexOf("image.php") != -1) return src;
        return PROXY + src + "&size=" + size;
    }

    /**
     * Ordered URLs to try when saving an image, best first. For a proxy URL, the unsized form
     * comes first and then the original. A plain http source is tried direct and then through the
     * proxy. Any other source goes through the proxy only.
     */
    static String[] saveCandidates(String src) {
        if (src.indexOf("image.php") != -1) {
            String clean = stripParam(src, "size");
            return clean.equals(src) ? new String[] { src }
                : new String[] { clean, src };
        }
        if (src.startsWith("http://")) {
            return new String[] { src, PROXY + src };
        }
        return new String[] { PROXY + src };
    }

    /**
     * Removes the first name=value parameter, whether it comes after '&' or '?'. Example:
     * a?size=4&url=x becomes a?url=x, and a?url=x&size=4 becomes a?url=x. The '&' form is searched
     * first, and a URL without the parameter comes back unchanged.
     */
    static String stripParam(String url, String name) {
        String key = name + "=";
        int at = url.indexOf("&" + key);
        boolean amp = true;
        if (at == -1) { at = url.indexOf("?" + key); amp = false; }
        if (at == -1) return url;
        int end = url.indexOf('&', at + 1);
        if (end == -1) return url.substring(0, at);
        // When the parameter followed '?', the '?' is kept and the '&' of the next parameter is
        // dropped, so the query stays well-formed.
        return amp ? url.substring(0, at) + url.substring(end)
            : url.substring(0, at + 1) + url.substring(end + 1);
    }

    /**
     * Broader than isJunkThumb: it also drops tracking pixels, logos, avatars, emoji and award
     * badges from article image lists.
     */
    static boolean isJunkImage(String src) {
        String v = src.toLowerCase();
        return v.startsWith("data:")
            || v.indexOf("favicon") != -1
            || v.indexOf("sprite") != -1
            || v.indexOf("spacer") != -1
            || v.indexOf("pixel") != -1
            || v.indexOf("/logo") != -1
            || v.indexOf("_logo") != -1
            || v.indexOf("avatar") != -1
            || v.indexOf("emoji") != -1
            || v.indexOf("award") != -1
            || v.indexOf(".svg") != -1;
    }

    /**
     * The Content-Type decides the extension first. Failing that, any extension text found
     * anywhere in the source URL, query included, decides it. The default is .jpg, so a URL with
     * no hint still gets one.
     */
    static String imageExt(String ct, String src) {
        if (ct != null) {
            String v = ct.toLowerCase();
            if (v.indexOf("jpeg") != -1 || v.indexOf("jpg") != -1) return ".jpg";
            if (v.indexOf("png") != -1) return ".png";
            if (v.indexOf("gif") != -1) return ".gif";
            if (v.indexOf("bmp") != -1) return ".bmp";
            if (v.indexOf("webp") != -1) return ".webp";
        }
        String path = src.toLowerCase();
        if (path.indexOf(".png") != -1) return ".png";
        if (path.indexOf(".gif") != -1) return ".gif";
        if (path.indexOf(".bmp") != -1) return ".bmp";
        if (path.indexOf(".webp") != -1) return ".webp";
        return ".jpg";
    }

    /**
     * Case-sensitive test for a markup line that opens the comment area; lines with script or
     * style are excluded so code mentioning the word does not match.
     */
    static boolean isCommentArea(String text) {
        if (text.indexOf("commentarea") == -1) return false;
        if (text.indexOf("<script") != -1 || text.indexOf("<style") != -1) return false;
        return text.indexOf("class=") != -1 || text.indexOf("id=") != -1;
    }

    /**
     * Looks at most at the first 40 characters, and the first strong character decides. Hebrew,
     * Arabic and related presentation-form ranges give true. Latin letters and most other scripts
     * give false. Digits, punctuation and spaces are skipped. Example: "123 abc" returns false at
     * 'a'.
     */
    static boolean isRtl(String t) {
        if (t == null) return false;
        int len = t.length();
        if (len > 40) len = 40;
        for (int i = 0; i < len; i++) {
            char c = t.charAt(i);
            if ((c >= 0x0590 && c <= 0x08ff)
                || (c >= 0xfb1d && c <= 0xfdff)
                || (c >= 0xfe70 && c <= 0xfeff)) return true;
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                || (c >= 0x00c0 && c < 0x0590)
                || (c >= 0x0900 && c < 0x2000)
                || (c >= 0x3000 && c < 0xfb1d)) return false;
        }
        return false;
    }

    /**
     * Decides whether an anchor is site navigation or a per-item action rather than content.
     * Separators and action words are always ignored. Any link to a comments page is kept, even
     * when its text is a menu word.
     */
    public static boolean isIgnoredMenuText(String text, String href) {
        String name = text.trim().toLowerCase();
        String url = href.trim().toLowerCase();
        if (name.length() == 0 || name.equals("-") || name.equals("|") || name.equals("~") || name.equals("\u2022")) {
            return true;
        }
        if (name.equals("share") || name.equals("save") || name.equals("hide") || name.equals("report")
            || name.equals("award") || name.equals("reply") || name.equals("permalink")
            || name.equals("embed") || name.equals("parent")) {
            return true;
        }
        if (url.indexOf("/comments/") != -1) return false;
        // A single anchor holding a whole run of subreddit names is the menu bar itself.
        if (name.indexOf("askreddit") != -1 && name.indexOf("movies") != -1) return true;

        // Keeps only the letters a-z, so decorated labels still match. Example: "[ new ]" becomes
        // "new", and "top 10" becomes "top", which is ignored.
        StringBuffer compact = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c >= 'a' && c <= 'z') compact.append(c);
        }
        String letters = compact.toString();
        for (int i = 0; i < MENU_WORDS.length; i++) {
            if (letters.equals(MENU_WORDS[i])) return true;
        }
        return letters.equals("home")
            || letters.equals("popular")
            || letters.equals("retroreddit")
            || letters.equals("search")
            || letters.equals("login")
            || letters.equals("register")
            || name.indexOf("submit a new") != -1
            || name.indexOf("view more") != -1;
    }

    /**
     * Returns the text between the first startMarker and the next endMarker after it, running to
     * the end when there is no endMarker. It returns "" when startMarker is absent.
     */
    public static String extractAttribute(String input, String startMarker, String endMarker) {
        int startIdx = input.indexOf(startMarker);
        if (startIdx == -1) {
            return "";
        }
        startIdx += startMarker.length();

        int endIdx = input.indexOf(endMarker, startIdx);
        if (endIdx == -1) {
            endIdx = input.length();
        }
        return input.substring(startIdx, endIdx);
    }

    /**
     * True for opening tags beginning p, br, li or div, case-insensitive. Closing tags fail
     * because the next character is '/'. Any tag name starting with p also matches.
     */
    private static boolean tagBreaksLine(String html, int lt) {
        int n = html.length();
        if (lt + 1 >= n) return false;
        char one = Character.toLowerCase(html.charAt(lt + 1));
        char two = lt + 2 < n ? Character.toLowerCase(html.charAt(lt + 2)) : 0;
        if (one == 'p') return true;
        if (one == 'b') return two == 'r';
        if (one == 'l') return two == 'i';
        if (one == 'd') {
            return two == 'i' && lt + 3 < n && Character.toLowerCase(html.charAt(lt + 3)) == 'v';
        }
        return false;
    }

    /**
     * Removes tags, keeping text outside angle brackets, then decodes entities and trims. Decoding
     * comes after stripping, so an encoded '<' stays in the text as a literal character. An
     * unclosed '<' drops everything after it.
     */
    public static String stripHTML(String html) {
        int i = 0;
        int n = html.length();
        StringBuffer text = new StringBuffer(n);
        boolean inTag = false;

        while (i < n) {
            char c = html.charAt(i);
            if (c == '<') {
                inTag = true;
                // Block tags get one separating space so words from neighbouring paragraphs do not
                // run together; no space is added at the start or after existing whitespace.
                if (tagBreaksLine(html, i) && text.length() > 0
                    && text.charAt(text.length() - 1) != ' '
                    && text.charAt(text.length() - 1) != '\n') {
                    text.append(' ');
                }
            } else if (c == '>') {
                inTag = false;
            } else if (!inTag) {
                // Adds a space when a period is directly followed by a capital letter, repairing
                // sentences joined by removed tags ("end.Next" becomes "end. Next"). Abbreviations
                // such as "U.S" are split too.
                if (c == '.' && i + 1 < n
                    && html.charAt(i + 1) >= 'A' && html.charAt(i + 1) <= 'Z') {
                    text.append(". ");
                } else {
                    text.append(c);
                }
            }
            i++;
        }
        return decodeEntities(text.toString()).trim();
    }

    /**
     * Single pass, so "&amp;lt;" becomes "&lt;" and is not decoded again. Text without '&' is
     * returned as is. Unknown or malformed entities are copied literally.
     */
    static String decodeEntities(String s) {
        if (s.indexOf('&') == -1) return s;
        int n = s.length();
        StringBuffer out = new StringBuffer(n);
        int i = 0;
        while (i < n) {
            char c = s.charAt(i);
            if (c == '&') {
                int sem = s.indexOf(';', i + 1);
                // The ';' must lie within eight characters of the '&', so a stray ampersand in
                // prose never consumes a distant semicolon.
                if (sem != -1 && sem - i <= 8) {
                    int code = entityChar(s.substring(i + 1, sem));
                    if (code >= 0) {
                        out.append((char) code);
                        i = sem + 1;
                        continue;
                    }
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /**
     * Parallel to NAMED_CH: the entity at index i decodes to the character at index i there, so
     * entries must be added or removed at the same position in both.
     */
    private static final String[] NAMED = {
        "auml", "ouml", "uuml", "Auml", "Ouml", "Uuml", "szlig",
        "aacute", "eacute", "iacute", "oacute", "uacute",
        "Aacute", "Eacute", "Iacute", "Oacute", "Uacute",
        "agrave", "egrave", "acirc", "ecirc", "ntilde", "Ntilde",
        "ccedil", "copy", "hellip", "ndash", "mdash",
        "lsquo", "rsquo", "ldquo", "rdquo", "euro"
    };
    private static final String NAMED_CH =
        "\u00e4\u00f6\u00fc\u00c4\u00d6\u00dc\u00df"
        + "\u00e1\u00e9\u00ed\u00f3\u00fa\u00c1\u00c9\u00cd\u00d3\u00da"
        + "\u00e0\u00e8\u00e2\u00ea\u00f1\u00d1\u00e7\u00a9"
        + "\u2026\u2013\u2014\u2018\u2019\u201c\u201d\u20ac";

    /**
     * Returns the character code for an entity name without '&' and ';', or -1. nbsp maps to a
     * plain space. Numeric forms are decimal, or hexadecimal after x or X, and are accepted only
     * in 1 to 0xFFFF; "#8217" gives 8217.
     */
    private static int entityChar(String e) {
        if (e.equals("amp")) return '&';
        if (e.equals("lt")) return '<';
        if (e.equals("gt")) return '>';
        if (e.equals("quot")) return '"';
        if (e.equals("apos")) return '\'';
        if (e.equals("nbsp")) return ' ';
        for (int i = 0; i < NAMED.length; i++) {
            if (e.equals(NAMED[i])) return NAMED_CH.charAt(i);
        }
        if (e.length() > 1 && e.charAt(0) == '#') {
            try {
                // A malformed number such as "#x" with nothing after it makes parseInt throw,
                // which falls through to -1.
                int cp = e.charAt(1) == 'x' || e.charAt(1) == 'X'
                    ? Integer.parseInt(e.substring(2), 16)
                    : Integer.parseInt(e.substring(1));
                if (cp > 0 && cp < 0x10000) return cp;
            } catch (Exception ignored) {}
        }
        return -1;
    }

    /**
     * Replaces every non-overlapping occurrence, scanning left to right; "aaa" with "aa" replaced
     * by "b" gives "ba". An empty from returns text unchanged, which also keeps the loop from
     * running forever.
     */
    public static String replaceString(String text, String from, String to) {
        if (from.length() == 0) return text;
        int at = text.indexOf(from);
        if (at == -1) return text;
        StringBuffer out = new StringBuffer(text.length());
        int last = 0;
        int len = from.length();
        while (at != -1) {
            out.append(text.substring(last, at));
            out.append(to);
            last = at + len;
            at = text.indexOf(from, last);
        }
        out.append(text.substring(last));
        return out.toString();
    }

    public static Image downloadAndScaleImage(String url, int maxSize) {
        // Uses MAX_IMAGE_BYTES as the download limit.
        return downloadAndScaleImage(url, maxSize, MAX_IMAGE_BYTES);
    }

    /** Downloads an image and scales it to fit within maxSize. */
    public static Image downloadAndScaleImage(String url, int maxSize, int maxBytes) {
        // Fetches through openHttp and decodes the whole image, then scales it to fit a maxSize
        // square with the aspect ratio kept. Images already within the square are returned as
        // decoded. Any failure, including a reported length above maxBytes or an out-of-memory
        // error during decoding, yields null.
        HttpConnection connection = null;
        InputStream in = null;
        try {
            connection = openHttp(url);
            if (connection == null) return null;
            long len = connection.getLength();
            // getLength is -1 when the server sends no length, so such downloads are not limited
            // here.
            if (len > maxBytes) return null;

            in = connection.openInputStream();
            Image original = Image.createImage(in);
            // Closes the stream and connection before scaling so the network resources are
            // released while the pixel buffers are allocated; nulling them keeps the finally block
            // from closing them twice.
            try { in.close(); } catch (Exception ignored) {}
            in = null;
            try { connection.close(); } catch (Exception ignored) {}
            connection = null;

            int ow = original.getWidth();
            int oh = original.getHeight();
            if (ow <= maxSize && oh <= maxSize) return original;

            // Fits the longer side to maxSize. Example with maxSize 48: 400x200 gives 48x24, while
            // 200x400 first gives nh 96, which is too tall, so it becomes 24x48.
            int nw = maxSize;
            int nh = (oh * maxSize) / ow;
            if (nh > maxSize) { nh = maxSize; nw = (ow * maxSize) / oh; }
            if (nw < 1) nw = 1;
            if (nh < 1) nh = 1;

            // Nearest-neighbour scaling with 16.16 fixed-point steps.
            int[] src = new int[ow];
            int[] dst = new int[nw * nh];
            // Source pixels per destination pixel in 16.16 fixed point. For 400 to 48, the step is
            // 546133, so x = 47 maps to source column 391.
            int xStep = (ow << 16) / nw;
            int yStep = (oh << 16) / nh;
            int cachedY = -1;

            for (int y = 0; y < nh; y++) {
                int syi = (y * yStep) >> 16;
                if (syi >= oh) syi = oh - 1;
                // Consecutive output rows that sample the same source row reuse the cached row, so
                // getRGB runs once per distinct source row.
                if (syi != cachedY) {
                    original.getRGB(src, 0, ow, 0, syi, ow, 1);
                    cachedY = syi;
                }
                int row = y * nw;
                for (int x = 0; x < nw; x++) {
                    int sx = (x * xStep) >> 16;
                    if (sx >= ow) sx = ow - 1;
                    dst[row + x] = src[sx];
                }
            }
            src = null;
            original = null;
            // The true flag keeps the source alpha values, so transparency survives scaling.
            return Image.createRGBImage(dst, nw, nh, true);
        } catch (Throwable t) {
            return null;
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignored) {}
            try { if (connection != null) connection.close(); } catch (Exception ignored) {}
        }
    }
}
