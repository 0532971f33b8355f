/*
 * Answers each request from data.json as read once at start, from the clock and from the in-memory
 * bookmarks, with nothing sent beyond loopback. Query and form parameters are merged into one map,
 * so a body value wins over a query value of the same name. An unknown path gets a 404 page and
 * any RuntimeException a 500 page. stop() ends both the listener and its four worker threads.
 */
package ru.solvetor.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the site behind Constants.SITE_URL (its /api/*.php and /blog/api/* answers and the
 * short-URL pages): an HTTP server on 127.0.0.1 that computes every answer from data.json. Used by
 * the tests and the app's start command; not part of the app.
 */
public class SiteServer {
    private static final int PRODUCTS_PAGE_SIZE = 5;
    private static final int DEALS_PAGE_SIZE = 3;
    private static final int POSTS_PAGE_SIZE = 5;
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final JsonObject mData;
    private final long mStartMillis = System.currentTimeMillis();
    /**
     * Bookmarks live only in memory for this server's life and are shared by every caller, not
     * kept per user. bookmark.php adds or removes any product_id, known or not, and always answers
     * ok.
     */
    private final Set<String> mBookmarks = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(4);
    private final HttpServer mServer;

    private SiteServer(int port) throws IOException {
        mData = load();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    /** Starts the server on 127.0.0.1; port 0 takes any free port. */
    public static SiteServer start(int port) {
        try {
            return new SiteServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        SiteServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.url());
    }

    /** "http://127.0.0.1:port", without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** The ids of the bookmarked products. */
    public Set<String> bookmarks() {
        return new TreeSet<>(mBookmarks);
    }

    private static JsonObject load() throws IOException {
        InputStream in = SiteServer.class.getResourceAsStream("/data.json");
        if (in == null) {
            in = new FileInputStream("stubs/site/data.json");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = new HashMap<>();
            decode(exchange.getRequestURI().getRawQuery(), params);
            decode(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
            Object answer = route(exchange.getRequestURI().getPath(), params);
            if (answer == null) {
                send(exchange, 404, "text/html", page("Not found", ""));
            } else if (answer instanceof JsonElement) {
                send(exchange, 200, "application/json", GSON.toJson((JsonElement) answer));
            } else {
                send(exchange, 200, "text/html", (String) answer);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/html", page("Error", esc(String.valueOf(e))));
        } finally {
            exchange.close();
        }
    }

    /** A JsonElement, an HTML page as a String, or null for 404. */
    private Object route(String path, Map<String, String> p) {
        switch (path) {
            case "/api/products.php":
                return products(p, p.get("sort_by"));
            case "/api/top_products.php":
                return products(p, "popularity");
            case "/api/new_arrivals.php":
                return products(p, "date");
            case "/api/deals.php":
                return deals(p);
            case "/api/autocomplete.php":
                return autocomplete(p.getOrDefault("term", ""));
            case "/api/translate.php":
                return translate(p.getOrDefault("text", ""), p.getOrDefault("to_lang", ""));
            case "/api/bookmark.php":
                if ("add".equals(p.get("action"))) {
                    mBookmarks.add(p.get("product_id"));
                } else if ("remove".equals(p.get("action"))) {
                    mBookmarks.remove(p.get("product_id"));
                }
                return obj("result", "ok");
            case "/api/shops.php":
                JsonArray shops = new JsonArray();
                for (JsonElement e : mData.getAsJsonArray("shops")) {
                    JsonObject shop = e.getAsJsonObject();
                    JsonObject o = obj("domain", shop.get("domain").getAsString());
                    o.addProperty("id", shop.get("id").getAsInt());
                    shops.add(o);
                }
                return obj("shops", shops);
            case "/api/has_new_posts.php":
                int lastId = (int) num(p, "last_id", 0);
                boolean hasNew = false;
                for (JsonElement e : mData.getAsJsonArray("posts")) {
                    hasNew |= e.getAsJsonObject().get("id").getAsInt() > lastId;
                }
                return obj("has_new_posts", hasNew);
            case "/api/disqus.php":
                return comments(p.getOrDefault("url", ""));
            case "/blog/api/get_recent_posts/":
                return posts(p, 0);
            case "/blog/api/get_category_posts/":
                return posts(p, (int) num(p, "id", 0));
            case "/blog/api/get_category_index/":
                return obj("categories", mData.getAsJsonArray("categories"));
            case "/blog/api/get_post/":
                JsonObject post = find("posts", "id", p.get("post_id"));
                return post == null ? null : obj("post", post(post));
            default:
                break;
        }
        String[] parts = path.split("/");
        if (parts.length == 3 && parts[1].equals("blog")) {
            JsonObject post = find("posts", "slug", parts[2]);
            return post == null ? null : page(post.get("title").getAsString(), post.get("content").getAsString());
        }
        // A short URL /p/id or /d/id gives only a small page with the item's name and its shop's
        // domain.
        if (parts.length == 3 && (parts[1].equals("p") || parts[1].equals("d"))) {
            JsonObject item = find(parts[1].equals("p") ? "products" : "deals", "id", parts[2]);
            return item == null ? null : page(item.get("name").getAsString(),
                    "<p>" + esc(shop(item).get("domain").getAsString()) + "</p>");
        }
        return null;
    }

    private JsonObject products(Map<String, String> p, String sortBy) {
        String currency = currency(p);
        double rate = mData.getAsJsonObject("rates").get(currency).getAsDouble();
        Set<String> excluded = excluded(p);
        List<String> words = new ArrayList<>();
        for (String word : p.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        double from = num(p, "price_from", 0);
        double to = num(p, "price_to", 0);
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : mData.getAsJsonArray("products")) {
            JsonObject o = e.getAsJsonObject();
            double price = round2(o.get("price").getAsDouble() * rate);
            boolean match = !excluded.contains(o.get("shop").getAsString())
                    && (from <= 0 || price >= from) && (to <= 0 || price <= to)
                    && (!"1".equals(p.get("in_stock")) || o.get("in_stock").getAsBoolean())
                    && (!"1".equals(p.get("free_shipping")) || o.get("shipping").getAsString().equals("free"));
            for (String word : words) {
                match &= o.get("name").getAsString().toLowerCase(Locale.ROOT).contains(word);
            }
            if (match) {
                list.add(o);
            }
        }
        Comparator<JsonObject> order = null;
        if ("price_asc".equals(sortBy) || "price_desc".equals(sortBy)) {
            order = Comparator.comparingDouble(o -> o.get("price").getAsDouble());
        } else if ("popularity".equals(sortBy)) {
            order = Comparator.comparingInt(o -> o.get("popularity").getAsInt());
        } else if ("date".equals(sortBy)) {
            order = Comparator.comparing(o -> o.get("added").getAsString());
        }
        if (order != null) {
            list.sort("price_asc".equals(sortBy) ? order : order.reversed());
        }
        JsonArray products = new JsonArray();
        for (JsonObject o : page(list, PRODUCTS_PAGE_SIZE, p)) {
            JsonObject shop = shop(o);
            String id = o.get("id").getAsString();
            String name = o.get("name").getAsString();
            JsonObject product = obj("id", id);
            product.addProperty("name", name);
            product.addProperty("name_highlight", highlight(name, words));
            product.addProperty("short_url", url() + "/p/" + id + "?ref=app");
            product.add("logo_url", null);
            product.addProperty("shop", shop.get("domain").getAsString());
            product.addProperty("parser", shop.get("parser").getAsString());
            product.addProperty("price", round2(o.get("price").getAsDouble() * rate));
            product.addProperty("currency", currency);
            product.addProperty("shipping", o.get("shipping").getAsString());
            product.addProperty("in_stock", o.get("in_stock").getAsBoolean());
            product.addProperty("bookmark", mBookmarks.contains(id));
            products.add(product);
        }
        JsonObject answer = obj("products", products);
        answer.addProperty("total_pages", pages(list.size(), PRODUCTS_PAGE_SIZE));
        return answer;
    }

    private JsonObject deals(Map<String, String> p) {
        String currency = currency(p);
        double rate = mData.getAsJsonObject("rates").get(currency).getAsDouble();
        Set<String> excluded = excluded(p);
        long now = System.currentTimeMillis();
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : mData.getAsJsonArray("deals")) {
            JsonObject o = e.getAsJsonObject();
            // A deal's end is counted from this server's start, so deals expire while it runs. For
            // example, ends_in_hours 0.5 drops the deal from answers half an hour after start, and
            // time_left counts down to that moment in seconds.
            long end = mStartMillis + (long) (o.get("ends_in_hours").getAsDouble() * 3600000);
            if (end <= now || excluded.contains(o.get("shop").getAsString())) {
                continue;
            }
            double price = o.get("price").getAsDouble();
            double realPrice = o.get("real_price").getAsDouble();
            JsonObject deal = obj("name", o.get("name").getAsString());
            deal.addProperty("short_url", url() + "/d/" + o.get("id").getAsString() + "?ref=app");
            deal.add("logo_url", null);
            deal.addProperty("shop", shop(o).get("domain").getAsString());
            deal.addProperty("type", o.get("type").getAsString());
            deal.addProperty("time_left", (end - now) / 1000);
            deal.addProperty("bought", o.get("bought").getAsInt());
            deal.addProperty("discount", Math.round((realPrice - price) / realPrice * 100));
            deal.addProperty("price", round2(price * rate));
            deal.addProperty("real_price", round2(realPrice * rate));
            deal.addProperty("currency", currency);
            list.add(deal);
        }
        JsonArray deals = new JsonArray();
        for (JsonObject o : page(list, DEALS_PAGE_SIZE, p)) {
            deals.add(o);
        }
        JsonObject answer = obj("deals", deals);
        answer.addProperty("total_pages", pages(list.size(), DEALS_PAGE_SIZE));
        return answer;
    }

    private JsonObject autocomplete(String term) {
        String t = term.trim().toLowerCase(Locale.ROOT);
        Set<String> found = new LinkedHashSet<>();
        List<JsonElement> candidates = new ArrayList<>();
        mData.getAsJsonArray("queries").forEach(candidates::add);
        for (JsonElement e : mData.getAsJsonArray("products")) {
            candidates.add(e.getAsJsonObject().get("name"));
        }
        for (JsonElement e : candidates) {
            String s = e.getAsString();
            // At most 10 suggestions, taken from a substring match on queries first and then on
            // product names, with duplicates dropped. An empty term matches the first 10 distinct
            // entries.
            if (found.size() < 10 && s.toLowerCase(Locale.ROOT).contains(t)) {
                found.add(s);
            }
        }
        return obj("suggests", GSON.toJsonTree(found));
    }

    private JsonObject translate(String text, String toLang) {
        // Translation here is a word-by-word lookup in data.json. Each run of letters is
        // lowercased and replaced if the target language's dictionary has it, and kept as it is
        // otherwise. An unknown to_lang leaves the whole text unchanged.
        JsonObject dictionary = mData.getAsJsonObject("dictionary").getAsJsonObject(toLang);
        Matcher m = Pattern.compile("\\p{L}+").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            JsonElement word = dictionary == null ? null : dictionary.get(m.group().toLowerCase(Locale.ROOT));
            m.appendReplacement(sb, Matcher.quoteReplacement(word == null ? m.group() : word.getAsString()));
        }
        m.appendTail(sb);
        return obj("trans_text", sb.toString());
    }

    /**
     * disqus.php here returns a plain HTML page listing the post's comments from data.json. The
     * post is matched by the url ending in /blog/slug/.
     */
    private String comments(String postUrl) {
        JsonObject post = null;
        for (JsonElement e : mData.getAsJsonArray("posts")) {
            if (postUrl.endsWith("/blog/" + e.getAsJsonObject().get("slug").getAsString() + "/")) {
                post = e.getAsJsonObject();
            }
        }
        StringBuilder body = new StringBuilder();
        if (post != null) {
            for (JsonElement e : post.getAsJsonArray("comments")) {
                JsonObject c = e.getAsJsonObject();
                body.append("<div class=\"comment\"><b>").append(esc(c.get("name").getAsString()))
                        .append("</b><p>").append(esc(c.get("content").getAsString())).append("</p></div>");
            }
        }
        return page("Comments", body.length() == 0 ? "<p>No comments yet.</p>" : body.toString());
    }

    /** Newest first, only categoryId's posts unless it is 0. */
    private JsonObject posts(Map<String, String> p, int categoryId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : mData.getAsJsonArray("posts")) {
            JsonObject o = e.getAsJsonObject();
            if (categoryId == 0 || o.getAsJsonArray("categories").contains(GSON.toJsonTree(categoryId))) {
                list.add(o);
            }
        }
        list.sort(Comparator.comparing((JsonObject o) -> o.get("date").getAsString()).reversed());
        int size = (int) num(p, "count", POSTS_PAGE_SIZE);
        JsonArray posts = new JsonArray();
        for (JsonObject o : page(list, size, p)) {
            posts.add(post(o));
        }
        JsonObject answer = obj("posts", posts);
        answer.addProperty("pages", pages(list.size(), size));
        return answer;
    }

    private JsonObject post(JsonObject o) {
        String title = o.get("title").getAsString();
        String content = o.get("content").getAsString();
        String text = content.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
        JsonObject post = obj("id", o.get("id").getAsInt());
        post.addProperty("type", "post");
        post.addProperty("slug", o.get("slug").getAsString());
        post.addProperty("url", url() + "/blog/" + o.get("slug").getAsString() + "/");
        post.addProperty("title", title);
        post.addProperty("title_plain", title);
        post.addProperty("content", content);
        post.addProperty("excerpt", "<p>" + (text.length() > 80 ? text.substring(0, 80) + "…" : text) + "</p>");
        post.addProperty("date", o.get("date").getAsString());
        // modified is always the same as date, and attachments is always empty.
        post.addProperty("modified", o.get("date").getAsString());
        post.add("author", obj("name", o.get("author").getAsString()));
        post.add("comments", o.getAsJsonArray("comments"));
        JsonArray categories = new JsonArray();
        for (JsonElement id : o.getAsJsonArray("categories")) {
            categories.add(find("categories", "id", id.getAsString()));
        }
        post.add("categories", categories);
        post.add("attachments", new JsonArray());
        return post;
    }

    private String currency(Map<String, String> p) {
        String currency = p.get("currency");
        return currency != null && mData.getAsJsonObject("rates").has(currency) ? currency : "USD";
    }

    private static Set<String> excluded(Map<String, String> p) {
        return new HashSet<>(Arrays.asList(p.getOrDefault("exclude_shops", "").split("[^0-9]+")));
    }

    private JsonObject shop(JsonObject item) {
        return find("shops", "id", item.get("shop").getAsString());
    }

    private JsonObject find(String array, String key, String value) {
        for (JsonElement e : mData.getAsJsonArray(array)) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The name with each matched word of the query in <b>…</b>. */
    private static String highlight(String name, List<String> words) {
        if (words.isEmpty()) {
            return name;
        }
        StringBuilder alternatives = new StringBuilder();
        for (String word : words) {
            alternatives.append(alternatives.length() == 0 ? "" : "|").append(Pattern.quote(word));
        }
        return Pattern.compile(alternatives.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                .matcher(name).replaceAll("<b>$0</b>");
    }

    private static <T> List<T> page(List<T> list, int size, Map<String, String> p) {
        int start = ((int) num(p, "page", 1) - 1) * size;
        return start < 0 || start >= list.size() ? Collections.<T>emptyList()
                : list.subList(start, Math.min(start + size, list.size()));
    }

    private static int pages(int count, int size) {
        return (count + size - 1) / size;
    }

    private static double num(Map<String, String> p, String key, double def) {
        String value = p.get(key);
        return value == null || value.isEmpty() ? def : Double.parseDouble(value);
    }

    private static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        o.add(key, GSON.toJsonTree(value));
        return o;
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void decode(String query, Map<String, String> params) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
