/*
 * Stand-in for the retroreddit.com site and the image hosts its pages link to, which cannot be
 * reached here. It is not the real site: a small HTTP server on 127.0.0.1 that answers proxy-style
 * requests (absolute URL in the request line), so the app's fixed site address reaches it through
 * -Dhttp.proxyHost/-Dhttp.proxyPort. Pages are rendered from the data set in stubs/site.txt and
 * images come from stubs/img/. Start it from the project root: java stubs/RetroSite.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class RetroSite {

    static final String SITE = "http://www.retroreddit.com";

    static final class Comment {
        String author, text;
        int score, age;
        final List<Comment> replies = new ArrayList<>();
    }

    static final class Post {
        String id, sub, author, title, image, link, share;
        int score, age;
        final List<String> body = new ArrayList<>();
        final List<Comment> comments = new ArrayList<>();

        String url() { return "/r/" + sub + "/comments/" + id + "/" + slug(title); }
        double hot() { return score / Math.pow(age + 2, 1.5); }
    }

    final Path dir;
    final Map<String, Boolean> subs = new LinkedHashMap<>();   // name -> gated
    final List<Post> posts = new ArrayList<>();

    RetroSite(Path dir) throws IOException {
        this.dir = dir;
        Post post = null;
        List<Comment> open = new ArrayList<>();   // open.get(d) is the last comment at depth d
        for (String line : Files.readAllLines(dir.resolve("site.txt"), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] w = line.split(" ", 2);
            String rest = w.length > 1 ? w[1] : "";
            switch (w[0]) {
                case "sub" -> {
                    String[] s = rest.split(" ");
                    subs.put(s[0], s.length > 1 && s[1].equals("gated"));
                }
                case "post" -> {
                    String[] s = rest.split(" ");
                    post = new Post();
                    post.id = s[0]; post.sub = s[1]; post.author = s[2];
                    post.score = Integer.parseInt(s[3]); post.age = Integer.parseInt(s[4]);
                    posts.add(post);
                    open.clear();
                }
                case "title" -> post.title = rest;
                case "image" -> post.image = rest;
                case "link" -> post.link = rest;
                case "share" -> post.share = rest;
                case "body" -> post.body.add(rest);
                default -> {
                    // c, cc, ccc ...: a comment and its depth; author score age text
                    int depth = w[0].length() - 1;
                    String[] s = rest.split(" ", 4);
                    Comment c = new Comment();
                    c.author = s[0]; c.score = Integer.parseInt(s[1]);
                    c.age = Integer.parseInt(s[2]); c.text = s[3];
                    (depth == 0 ? post.comments : open.get(depth - 1).replies).add(c);
                    while (open.size() > depth) open.remove(open.size() - 1);
                    open.add(c);
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port);
        System.out.println("Stand-in site on 127.0.0.1:" + port);
    }

    /** Starts the stand-in on the given loopback port (0 picks a free one). */
    public static HttpServer start(int port) throws IOException {
        RetroSite site = new RetroSite(Path.of("stubs"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", site::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return server;
    }

    // ------------------------------------------------------------------ routing

    void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            if (host != null && host.contains(":")) host = host.substring(0, host.indexOf(':'));
            if (host == null || !host.endsWith("retroreddit.com")) {
                // An image host: answers its own files by name.
                String path = uri.getPath();
                Path f = imageFile(path.substring(path.lastIndexOf('/') + 1));
                if (f == null) notFound(ex);
                else send(ex, 200, contentType(f), Files.readAllBytes(f));
                return;
            }
            route(ex, uri);
        } finally {
            ex.close();
        }
    }

    void route(HttpExchange ex, URI uri) throws IOException {
        String path = uri.getPath();
        while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        String[] p = path.substring(1).split("/");
        if (path.equals("/image.php")) {
            image(ex, uri.getRawQuery());
        } else if ((p[0].equals("user") || p[0].equals("u")) && p.length == 2) {
            String page = userPage(p[1]);
            if (page == null) notFound(ex);
            else html(ex, page);
        } else if (p[0].equals("r") && p.length >= 2) {
            String sub = p[1].toLowerCase();
            boolean all = sub.equals("popular") || sub.equals("all");
            if (!all && !subs.containsKey(sub)) { notFound(ex); return; }
            if (!all && subs.get(sub)) {
                redirect(ex, SITE + "/verify?dest=" + path);
            } else if (p.length == 2 || (p.length == 3 && p[2].matches("hot|new|top"))) {
                html(ex, listing(sub, all, p.length == 3 ? p[2] : "hot"));
            } else if (p.length >= 4 && p[2].equals("comments")) {
                Post post = find(x -> x.id.equals(p[3]) && x.sub.equals(sub));
                if (post == null) notFound(ex);
                else html(ex, postPage(post));
            } else if (p.length == 4 && p[2].equals("s")) {
                Post post = find(x -> p[3].equals(x.share) && x.sub.equals(sub));
                if (post == null) notFound(ex);
                else redirect(ex, SITE + post.url());
            } else {
                notFound(ex);
            }
        } else {
            notFound(ex);
        }
    }

    Post find(java.util.function.Predicate<Post> test) {
        for (Post post : posts) if (test.test(post)) return post;
        return null;
    }

    // ------------------------------------------------------------------ pages

    String listing(String sub, boolean all, String sort) {
        List<Post> list = new ArrayList<>();
        for (Post post : posts) {
            if (all ? !subs.get(post.sub) : post.sub.equals(sub)) list.add(post);
        }
        Comparator<Post> order = switch (sort) {
            case "new" -> Comparator.comparingInt(x -> x.age);
            case "top" -> Comparator.comparingInt(x -> -x.score);
            default -> Comparator.comparingDouble(x -> -x.hot());
        };
        list.sort(order);
        StringBuilder h = head("r/" + sub);
        h.append("<div class=\"sort\">");
        for (String s : new String[] {"hot", "new", "top"}) {
            if (!s.equals("hot")) h.append(" | ");
            h.append("<a href=\"/r/").append(sub).append('/').append(s).append("\">").append(s).append("</a>");
        }
        h.append("</div>\n");
        for (Post post : list) postEntry(h, post);
        return h.append("</body></html>\n").toString();
    }

    void postEntry(StringBuilder h, Post post) {
        h.append("<div class=\"thing\">\n<div class=\"score\">").append(shortScore(post.score)).append("</div>\n");
        if (post.image != null) {
            h.append("<img src=\"/image.php?url=").append(imageUrl(post.image))
                .append("&amp;size=70\" width=\"70\" height=\"70\" alt=\"\">\n");
        }
        h.append("<a class=\"title\" href=\"").append(post.url()).append("\">").append(esc(post.title)).append("</a>\n");
        h.append("<div class=\"tagline\">submitted ").append(ago(post.age)).append(" by <a href=\"/user/")
            .append(post.author).append("\">").append(post.author).append("</a> to <a href=\"/r/")
            .append(post.sub).append("\">r/").append(post.sub).append("</a></div>\n");
        h.append("<a class=\"comments\" href=\"").append(post.url()).append("\">")
            .append(count(post.comments)).append(" comments</a>\n</div>\n");
    }

    String postPage(Post post) {
        StringBuilder h = head(post.title + " : " + post.sub);
        h.append("<h1>").append(esc(post.title)).append("</h1>\n");
        h.append("<p class=\"tagline\">").append(post.score).append(" points \u00b7 submitted ").append(ago(post.age))
            .append(" by <a href=\"/user/").append(post.author).append("\">").append(post.author)
            .append("</a> to <a href=\"/r/").append(post.sub).append("\">r/").append(post.sub).append("</a></p>\n");
        if (post.link != null) {
            h.append("<p class=\"link\"><a href=\"").append(post.link).append("\">").append(esc(post.link)).append("</a></p>\n");
        }
        if (post.image != null) {
            h.append("<div class=\"media\"><img src=\"/image.php?url=").append(imageUrl(post.image))
                .append("\" alt=\"").append(esc(post.title)).append("\"></div>\n");
        }
        h.append("<div class=\"md\">\n");
        for (String para : post.body) h.append("<p>").append(md(para)).append("</p>\n");
        h.append("</div>\n<h2>").append(count(post.comments)).append(" comments</h2>\n");
        h.append("<div class=\"commentarea\" id=\"comments\">\n");
        for (Comment c : post.comments) comment(h, c);
        return h.append("</div>\n</body></html>\n").toString();
    }

    void comment(StringBuilder h, Comment c) {
        h.append("<div class=\"comment\">\n<p class=\"tagline\"><a href=\"/user/").append(c.author).append("\">")
            .append(c.author).append("</a> ").append(c.score).append(" points ").append(ago(c.age)).append("</p>\n");
        h.append("<div class=\"md\"><p>").append(md(c.text)).append("</p></div>\n");
        if (!c.replies.isEmpty()) {
            h.append("<div class=\"child\">\n");
            for (Comment r : c.replies) comment(h, r);
            h.append("</div>\n");
        }
        h.append("</div>\n");
    }

    /** The user's comments, each with a link to its post, then the user's posts; null if unknown. */
    String userPage(String name) {
        StringBuilder h = head("overview for " + name);
        h.append("<h1>u/").append(esc(name)).append("</h1>\n");
        boolean known = false;
        for (Post post : posts) {
            if (subs.get(post.sub)) continue;
            List<Comment> stack = new ArrayList<>(post.comments);
            while (!stack.isEmpty()) {
                Comment c = stack.remove(0);
                stack.addAll(c.replies);
                if (!c.author.equalsIgnoreCase(name)) continue;
                known = true;
                h.append("<div class=\"usercomment\">\n<p>").append(md(c.text)).append("</p>\n<p><a href=\"")
                    .append(post.url()).append("\">full comments (").append(count(post.comments))
                    .append(")</a> in r/").append(post.sub).append(", ").append(ago(c.age)).append("</p>\n</div>\n");
            }
        }
        for (Post post : posts) {
            if (post.author.equalsIgnoreCase(name) && !subs.get(post.sub)) {
                known = true;
                postEntry(h, post);
            }
        }
        return known ? h.append("</body></html>\n").toString() : null;
    }

    static StringBuilder head(String title) {
        return new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
            .append(esc(title)).append("</title>\n<style>body{font-family:sans-serif}</style>\n")
            .append("<script>var retro = \"<p>\";</script></head><body>\n")
            .append("<div class=\"header\"><a href=\"/\">RetroReddit</a></div>\n");
    }

    static int count(List<Comment> cs) {
        int n = 0;
        for (Comment c : cs) n += 1 + count(c.replies);
        return n;
    }

    static String shortScore(int s) {
        return s < 1000 ? String.valueOf(s) : (s / 100) / 10.0 + "k";
    }

    /**
     * Ages here are the fixed hour counts from site.txt, not times measured against a clock, so a
     * page reads the same on every run. For example, an age of 50 gives "2 days ago" whenever it
     * is served, where a live site's ages would grow over time.
     */
    static String ago(int hours) {
        if (hours < 24) return hours + (hours == 1 ? " hour ago" : " hours ago");
        int d = hours / 24;
        return d + (d == 1 ? " day ago" : " days ago");
    }

    static String slug(String title) {
        String s = title.toLowerCase().replaceAll("[^a-z0-9]+", "_").replaceAll("^_|_$", "");
        return s.length() > 40 ? s.substring(0, 40) : s;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static final Pattern LINK = Pattern.compile("\\[([^\\]]+)\\]\\(([^)]+)\\)");

    /** Escapes text and turns [text](url) into links. */
    static String md(String s) {
        Matcher m = LINK.matcher(s);
        StringBuilder out = new StringBuilder();
        int last = 0;
        while (m.find()) {
            out.append(esc(s.substring(last, m.start())));
            out.append("<a href=\"").append(esc(m.group(2))).append("\">").append(esc(m.group(1))).append("</a>");
            last = m.end();
        }
        return out.append(esc(s.substring(last))).toString();
    }

    // ------------------------------------------------------------------ images

    static String imageUrl(String name) {
        return "http://i.redd.it/" + name;
    }

    Path imageFile(String name) {
        if (name.isEmpty() || name.contains("..")) return null;
        Path f = dir.resolve("img").resolve(name);
        return Files.isRegularFile(f) ? f : null;
    }

    static String contentType(Path f) {
        String n = f.getFileName().toString();
        String ext = n.substring(n.lastIndexOf('.') + 1).toLowerCase();
        return ext.equals("jpg") ? "image/jpeg" : "image/" + ext;
    }

    /** /image.php?url=U&size=N: the stored image U, scaled to fit N x N keeping its shape. */
    void image(HttpExchange ex, String query) throws IOException {
        String url = null;
        int size = 0;
        for (String part : query == null ? new String[0] : query.split("&")) {
            if (part.startsWith("url=")) url = java.net.URLDecoder.decode(part.substring(4), StandardCharsets.UTF_8);
            else if (part.startsWith("size=")) size = Integer.parseInt(part.substring(5));
        }
        Path f = url == null ? null : imageFile(url.substring(url.lastIndexOf('/') + 1));
        if (f == null || !url.startsWith("http")) { notFound(ex); return; }
        String type = contentType(f);
        BufferedImage src = size <= 0 ? null : ImageIO.read(f.toFile());
        if (src == null || (src.getWidth() <= size && src.getHeight() <= size)) {
            send(ex, 200, type, Files.readAllBytes(f));
            return;
        }
        int w = src.getWidth(), h = src.getHeight();
        double k = Math.min((double) size / w, (double) size / h);
        int nw = Math.max(1, (int) Math.round(w * k)), nh = Math.max(1, (int) Math.round(h * k));
        BufferedImage dst = new BufferedImage(nw, nh,
            type.equals("image/png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, nw, nh, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(dst, type.substring(6), out);
        send(ex, 200, type, out.toByteArray());
    }

    // ------------------------------------------------------------------ replies

    static void html(HttpExchange ex, String page) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/html; charset=utf-8", "<html><body><h1>404 Not Found</h1></body></html>".getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }
}
