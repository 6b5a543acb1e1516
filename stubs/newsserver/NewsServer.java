// Stand-in for the app's news server (its backend is not available): the API the logic classes call, seeded from seed.json, state in memory.
package newsserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class NewsServer {

    static final String BASE = "http://www.newsportal.example";
    private static final String RUNNING = "newsserver.address";
    private static final String HTML = "text/html; charset=UTF-8", TEXT = "text/plain; charset=UTF-8";
    private static final String BAD_LOGIN = "用户名或密码错误";
    private static NewsServer running;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final JsonObject seed;
    private final List<JsonObject> columns, articles, comments, channels, pages;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, List<String>> favourites = new HashMap<>();
    private final List<String> crashReports = new ArrayList<>();
    private int lastCommentId, lastUserId;

    public static synchronized NewsServer start() {
        if (running == null) {
            try {
                NewsServer s = new NewsServer();
                s.listen();
                running = s;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return running;
    }

    public static void main(String[] args) {
        start();
        System.out.println("News server on " + System.getProperty(RUNNING) + " (www.newsportal.example, www.news-portal.example)");
    }

    private NewsServer() throws IOException {
        System.setProperty("java.awt.headless", "true");
        try (InputStreamReader in = new InputStreamReader(NewsServer.class.getResourceAsStream("seed.json"), UTF_8)) {
            seed = JsonParser.parseReader(in).getAsJsonObject();
        }
        columns = list("columns");
        articles = list("articles");
        comments = list("comments");
        channels = list("channels");
        pages = list("paperPages");
        list("users").forEach(u -> users.put(str(u, "username"), u));
        lastUserId = users.values().stream().mapToInt(u -> Integer.parseInt(str(u, "userId"))).max().orElse(0);
        lastCommentId = comments.stream().mapToInt(c -> Integer.parseInt(str(c, "commentId"))).max().orElse(0);
    }

    private List<JsonObject> list(String key) {
        return seed.getAsJsonArray(key).asList().stream().map(JsonElement::getAsJsonObject)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    private void listen() throws IOException {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        } catch (BindException e) {
            // A copy of this class from another class loader already serves in this JVM.
            if (System.getProperty(RUNNING) != null) {
                return;
            }
            throw e;
        }
        server.createContext("/", this::handle);
        server.start();
        // HTTPS on 443 with the self-signed certificate of newsserver.p12 (its two host names), which the tests' JVM trusts.
        HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        tls.createContext("/", this::handle);
        tls.start();
        System.setProperty(RUNNING, "http://127.0.0.1:80, https://127.0.0.1:443");
    }

    private static SSLContext sslContext() throws IOException {
        char[] pass = "newsserver".toCharArray();
        try (InputStream in = NewsServer.class.getResourceAsStream("newsserver.p12")) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private record Reply(int status, String type, byte[] body) {
        Reply(int status, String type, String body) {
            this(status, type, body.getBytes(UTF_8));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = form(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            p.putAll(form(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
        }
        Reply r;
        try {
            r = route(ex.getRequestURI().getPath(), ex.getRequestMethod(), p, ex instanceof HttpsExchange);
            r = r != null ? r : new Reply(404, TEXT, "Not Found");
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = new Reply(500, TEXT, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length);
        ex.getResponseBody().write(r.body);
        ex.close();
    }

    private Reply route(String path, String method, Map<String, String> p, boolean https) throws IOException {
        if (path.equals("/index.php") || path.equals("/api.php")) {
            if (!https) {
                // The API takes user names, passwords and device ids: over HTTPS only.
                return new Reply(403, TEXT, "HTTPS only");
            }
            JsonObject json = path.equals("/index.php") ? api(p.getOrDefault("a", ""), p)
                    : "add_app_favorite".equals(p.get("op")) ? addFavourite(p) : null;
            return json == null ? null : new Reply(200, "application/json; charset=UTF-8", gson.toJson(json));
        }
        if (path.startsWith("/img/")) {
            byte[] png = picture(path);
            return png == null ? null : new Reply(200, "image/png", png);
        }
        if (path.startsWith("/news/")) {
            JsonObject a = article(path.substring(6).replace(".html", ""));
            return a == null ? null : new Reply(200, HTML, articlePage(a, num(p.get("size"), 2), commentCount(a)));
        }
        for (JsonObject ch : channels) {
            if (path.equals(URI.create(str(ch, "url")).getPath())) {
                return new Reply(200, HTML, channelPage(ch, method, p));
            }
        }
        JsonObject v = seed.getAsJsonObject("version");
        if (path.equals(URI.create(str(v, "apkUrl")).getPath())) {
            return new Reply(200, "application/vnd.android.package-archive",
                    "update package " + str(v, "versionName") + " (" + str(v, "versionCode") + ")");
        }
        return null;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            int i = pair.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
        return m;
    }

    private JsonObject api(String a, Map<String, String> p) {
        switch (a) {
        case "public_app_android_first_screen":
            // Read as Map<String, String>.
            return obj("code", "0", "msg", "", "picUrl", str(seed, "splash"));
        case "public_app_android_get_last_version":
            return seed.getAsJsonObject("version").deepCopy();
        case "public_app_android_category":
            return ok("columns", columns.stream().filter(c -> str(c, "columnType").equals(p.get("type"))).toList());
        case "public_app_android_recommend_article_list":
            return ok("news", articles.stream().filter(x -> str(x, "columnId").equals(p.get("columnId")) && x.has("hot"))
                    .limit(num(p.get("len"), 3)).map(x -> out(x, "3")).toList());
        case "public_app_android_article_list": {
            // The column's hot articles reach the app through the recommend list only.
            int start = num(p.get("startRecord"), 0);
            List<JsonObject> rows = page(articles.stream().filter(x -> str(x, "columnId").equals(p.get("columnId")) && !x.has("hot")).toList(),
                    start, num(p.get("len"), 10));
            return ok("startRecord", String.valueOf(start + rows.size()), "news", rows.stream().map(x -> out(x, p.get("type"))).toList());
        }
        case "public_app_android_report":
            return ok("interactchannel", channels);
        case "public_app_android_digital_newspaper":
            return paper(p);
        case "public_app_android_login":
            // Read as Map<String, String>.
            return user(p) != null ? obj("code", "0", "msg", "登录成功") : obj("code", "1", "msg", BAD_LOGIN);
        case "public_app_android_getuserinfo": {
            JsonObject u = user(p);
            return u == null ? reply(1, BAD_LOGIN)
                    : ok("userId", str(u, "userId"), "userName", str(u, "username"), "nickName", str(u, "nickName"), "icon", str(u, "icon"));
        }
        case "public_app_android_register": {
            String name = p.getOrDefault("username", "");
            if (users.containsKey(name)) {
                return reply(1, "该用户名已被注册");
            }
            users.put(name, obj("userId", String.valueOf(++lastUserId), "username", name, "password", p.getOrDefault("password", ""),
                    "nickName", name, "email", p.getOrDefault("email", ""), "icon", BASE + "/img/96x96/user" + lastUserId + ".png"));
            return reply(0, "注册成功");
        }
        case "public_app_android_favorite":
            return favouriteList(p);
        case "public_delete_favorite": {
            JsonObject u = user(p);
            if (u == null) {
                return reply(1, BAD_LOGIN);
            }
            return favourites.getOrDefault(str(u, "username"), new ArrayList<>()).remove(p.get("detailId"))
                    ? reply(0, "已取消收藏") : reply(1, "该文章不在您的收藏中");
        }
        case "public_app_android_comment_list":
            return commentList(p);
        case "public_app_android_post_comment":
            return postComment(p);
        case "app_android_support":
            for (JsonObject c : comments) {
                if (str(c, "commentId").equals(p.get("commentId"))) {
                    c.addProperty("zanNum", zan(c) + 1);
                    return reply(0, "点赞成功");
                }
            }
            return reply(1, "评论不存在");
        case "public_app_android_user_list":
            return userComments(p);
        case "public_app_android_crash_report":
            crashReports.add(p.get("report"));
            System.out.println("crash report #" + crashReports.size() + " from " + p.get("udid") + ":\n" + p.get("report"));
            return reply(0, "");
        default:
            return null;
        }
    }

    // Pages for any date up to today; the picture names carry the date (the app caches by the last path part).
    private JsonObject paper(Map<String, String> p) {
        if (user(p) == null) {
            return reply(1, BAD_LOGIN);
        }
        LocalDate date;
        try {
            date = LocalDate.parse(p.getOrDefault("date", ""));
        } catch (DateTimeParseException e) {
            return reply(1, "日期格式不正确");
        }
        if (date.isAfter(LocalDate.now())) {
            return reply(2, "该日期的报纸尚未出版");
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject pg : pages) {
            int order = pg.get("originalPlateOrder").getAsInt();
            String name = "paper_" + date.toString().replace("-", "") + "_" + (order + 1);
            rows.add(obj("date", date.toString(), "name", str(pg, "name"), "imageNavigationPublishPath", BASE + "/img/120x180/" + name + "_s.png",
                    "imagePublishPath", BASE + "/img/600x900/" + name + ".png", "originalPlateOrder", order));
        }
        return ok("columns", rows);
    }

    private JsonObject addFavourite(Map<String, String> p) {
        JsonObject u = user(p);
        if (u == null) {
            return reply(1, BAD_LOGIN);
        }
        String id = p.getOrDefault("detailId", "");
        if (article(id) == null) {
            return reply(1, "文章不存在");
        }
        List<String> fav = favourites.computeIfAbsent(str(u, "username"), k -> new ArrayList<>());
        if (fav.contains(id)) {
            return reply(2, "您已经收藏过这篇文章");
        }
        fav.add(0, id);
        return reply(0, "收藏成功");
    }

    private JsonObject favouriteList(Map<String, String> p) {
        JsonObject u = user(p);
        int start = num(p.get("startRecord"), 0);
        if (u == null) {
            // The app reads startRecord before code.
            return obj("code", 1, "msg", BAD_LOGIN, "startRecord", start);
        }
        List<JsonObject> mine = favourites.getOrDefault(str(u, "username"), List.of()).stream().map(this::article)
                .filter(x -> typeOf(x).equals(p.get("type"))).toList();
        List<JsonObject> rows = page(mine, start, num(p.get("len"), 10));
        return ok("startRecord", start + rows.size(), "like", rows.stream().map(x -> out(x, typeOf(x))).toList());
    }

    private JsonObject commentList(Map<String, String> p) {
        int start = num(p.get("startRecord"), 0);
        List<JsonObject> all = comments.stream().filter(c -> str(c, "detailId").equals(p.get("detailId"))).toList();
        List<JsonObject> hot = start > 0 ? List.of()
                : all.stream().sorted(Comparator.comparingInt(NewsServer::zan).reversed()).limit(3).toList();
        List<JsonObject> last = page(newestFirst(all), start, num(p.get("len"), 10));
        return ok("startRecord", String.valueOf(start + last.size()),
                "hot", hot.stream().map(NewsServer::outComment).toList(), "last", last.stream().map(NewsServer::outComment).toList());
    }

    private JsonObject postComment(Map<String, String> p) {
        JsonObject a = article(p.getOrDefault("detailId", ""));
        if (a == null) {
            return reply(1, "文章不存在");
        }
        if (!"1".equals(str(a, "canComment"))) {
            return reply(1, "该文章不允许评论");
        }
        JsonObject u = user(p);
        comments.add(obj("commentId", String.valueOf(++lastCommentId), "detailId", str(a, "newsId"), "columnId", str(a, "columnId"),
                "userName", u != null ? str(u, "nickName") : "匿名网友", "user", u != null ? str(u, "username") : "",
                "commentTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                "commentDescription", p.getOrDefault("commentDescription", ""), "zanNum", 0));
        return reply(0, "评论成功");
    }

    private JsonObject userComments(Map<String, String> p) {
        JsonObject u = user(p);
        int start = num(p.get("startRecord"), 0);
        if (u == null) {
            return obj("code", 1, "msg", BAD_LOGIN, "startRecord", start);
        }
        List<JsonObject> mine = newestFirst(comments.stream().filter(c -> str(c, "user").equals(str(u, "username"))
                && typeOf(article(str(c, "detailId"))).equals(p.get("type"))).toList());
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject c : page(mine, start, num(p.get("len"), 10))) {
            // Read as Map<String, String>: every value a string.
            JsonObject a = article(str(c, "detailId"));
            rows.add(obj("newsTitle", str(a, "newsTitle"), "columnId", str(c, "columnId"), "detailId", str(c, "detailId"),
                    "commentDescription", str(c, "commentDescription"), "updateTime", str(c, "commentTime"), "commentId", str(c, "commentId"),
                    "zanNum", str(c, "zanNum"), "picUrl", str(a, "newsPicUrl"), "newsUrl", str(a, "newsUrl")));
        }
        return ok("startRecord", start + rows.size(), "comment", rows);
    }

    private JsonObject user(Map<String, String> p) {
        JsonObject u = users.get(p.getOrDefault("username", ""));
        return u != null && str(u, "password").equals(p.get("password")) ? u : null;
    }

    private JsonObject article(String id) {
        return articles.stream().filter(x -> str(x, "newsId").equals(id)).findFirst().orElse(null);
    }

    private String typeOf(JsonObject article) {
        return columns.stream().filter(c -> str(c, "columnId").equals(str(article, "columnId")))
                .map(c -> str(c, "columnType")).findFirst().orElse("");
    }

    // An article as the app reads it: newsType as asked, zanNum = its comment count.
    private JsonObject out(JsonObject article, String newsType) {
        JsonObject o = article.deepCopy();
        o.remove("hot");
        o.addProperty("newsType", newsType);
        o.addProperty("zanNum", commentCount(article));
        return o;
    }

    private long commentCount(JsonObject article) {
        return comments.stream().filter(c -> str(c, "detailId").equals(str(article, "newsId"))).count();
    }

    private static JsonObject outComment(JsonObject c) {
        JsonObject o = c.deepCopy();
        o.remove("user");
        return o;
    }

    private static List<JsonObject> newestFirst(List<JsonObject> l) {
        return l.stream().sorted(Comparator.comparing((JsonObject c) -> str(c, "commentTime"))
                .thenComparingInt(c -> Integer.parseInt(str(c, "commentId"))).reversed()).toList();
    }

    private static List<JsonObject> page(List<JsonObject> l, int start, int len) {
        return l.subList(Math.min(start, l.size()), Math.min(start + Math.max(len, 0), l.size()));
    }

    private static int zan(JsonObject c) {
        return c.get("zanNum").getAsInt();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    private static int num(String s, int dflt) {
        try {
            return s == null || s.isEmpty() ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    // A JSON object from key, value pairs.
    private JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.add((String) kv[i], gson.toJsonTree(kv[i + 1]));
        }
        return o;
    }

    // A reply with int code 0 and the given fields.
    private JsonObject ok(Object... kv) {
        JsonObject o = reply(0, "");
        obj(kv).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }

    // A reply with an int code and its message.
    private JsonObject reply(int code, String msg) {
        return obj("code", code, "msg", msg);
    }

    // /img/{w}x{h}/{name}.png: a plain picture, its colour taken from the path.
    private static byte[] picture(String path) throws IOException {
        String[] parts = path.split("/");
        if (parts.length != 4 || !parts[2].matches("\\d{1,4}x\\d{1,4}") || !parts[3].endsWith(".png")) {
            return null;
        }
        String[] wh = parts[2].split("x");
        int w = Math.max(1, Integer.parseInt(wh[0])), h = Math.max(1, Integer.parseInt(wh[1]));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] px = new int[w * h];
        Arrays.fill(px, (path.hashCode() & 0x7f7f7f) + 0x404040);
        img.setRGB(0, 0, w, h, px, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // size: 1 small, 2 middle, 3 big (the app's font setting); refresh_comment() reloads the page for the new comment count.
    private static String articlePage(JsonObject a, int size, long commentCount) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + esc(str(a, "newsTitle")) + "</title>"
                + "<script>function refresh_comment() { location.reload(); }</script></head>"
                + "<body style=\"font-size:" + (12 + 3 * size) + "px\"><h1>" + esc(str(a, "newsTitle")) + "</h1><p>"
                + esc(str(a, "updateTime")) + "</p><p>" + esc(str(a, "newsDescription")) + "</p><p>评论 <span id=\"comment_count\">"
                + commentCount + "</span></p></body></html>";
    }

    // The report form; a POST also lists what was received.
    private static String channelPage(JsonObject ch, String method, Map<String, String> p) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>")
                .append(esc(str(ch, "name"))).append("</title></head><body><h1>").append(esc(str(ch, "name"))).append("</h1>");
        if ("POST".equals(method)) {
            b.append("<p>已收到：</p><ul>");
            p.forEach((k, v) -> b.append("<li>").append(esc(k)).append(" = ").append(esc(v)).append("</li>"));
            b.append("</ul>");
        }
        return b.append("<form method=\"post\" action=\"").append(esc(str(ch, "url"))).append("\">")
                .append("<input type=\"hidden\" name=\"dosubmit\" value=\"").append(esc(str(ch, "dosubmit"))).append("\">")
                .append("<input type=\"hidden\" name=\"forward\" value=\"").append(esc(str(ch, "forward"))).append("\">")
                .append("<p>标题 <input name=\"title\"></p><p>内容 <textarea name=\"content\"></textarea></p>")
                .append("<p>联系电话 <input name=\"phone\"></p><p><input type=\"submit\" value=\"提交\"></p></form></body></html>")
                .toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
