/*
 * Stand-in for reddit's servers, for runs and tests of the app on this machine: a small working
 * server on 127.0.0.1 that holds users, subreddits, posts and comments from a JSON data file and
 * answers the API calls the app makes (listings, comments, profiles, votes, hides, messages). Its
 * sign-in part (the authorize page and the token grants) is a plain stand-in for a sign-in service.
 * Starting it routes every URL the app opens through http-request to it, with the same path and
 * query.
 */
package redditstub;

import com.github.kevinsawicki.http.HttpRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RedditStub {

    /** A post or a comment: what can be voted on. */
    static class Thing {
        // link is the post a comment belongs to; url and thumbnail belong to link posts.
        String kind, id, author, subreddit, body, url, thumbnail, parent, link;
        int ups, downs, gilded;
        long created;
        JSONObject source;
        List<Thing> replies = new ArrayList<>();

        String name() {
            return kind + "_" + id;
        }
    }

    /** A token the stand-in issued: its user (null for anonymous) and when it expires. */
    static class Token {
        final String user;
        final long expires;

        Token(String user, long expires) {
            this.user = user;
            this.expires = expires;
        }
    }

    public final List<Map<String, String>> messages = new ArrayList<>();
    /** Each request's method and path, in the order they came. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final int pageSize, tokenLifetime;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, String> subreddits = new LinkedHashMap<>();
    private final List<Thing> posts = new ArrayList<>();
    private final Map<String, Thing> things = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, String[]> codes = new HashMap<>();
    private final Map<String, Map<String, Integer>> votes = new HashMap<>();
    private final Map<String, Set<String>> hidden = new HashMap<>();

    /**
     * Starts the stand-in on the given data (the JSON text of a data file) and routes the app's
     * requests to it.
     */
    public static RedditStub start(String data) throws IOException, JSONException {
        return new RedditStub(new JSONObject(data));
    }

    private RedditStub(JSONObject data) throws IOException, JSONException {
        pageSize = data.getInt("page_size");
        tokenLifetime = data.getInt("token_lifetime");
        JSONArray userArray = data.getJSONArray("users");
        for (int i = 0; i < userArray.length(); i++)
            users.put(userArray.getJSONObject(i).getString("name").toLowerCase(), userArray.getJSONObject(i));
        JSONArray subredditArray = data.getJSONArray("subreddits");
        for (int i = 0; i < subredditArray.length(); i++)
            subreddits.put(subredditArray.getString(i).toLowerCase(), subredditArray.getString(i));
        long now = System.currentTimeMillis() / 1000;
        JSONArray postArray = data.getJSONArray("posts");
        for (int i = 0; i < postArray.length(); i++) {
            JSONObject p = postArray.getJSONObject(i);
            Thing post = thing("t3", p, subreddits.get(p.getString("subreddit").toLowerCase()), null, now);
            post.url = p.optString("url", null);
            post.thumbnail = p.optString("thumbnail", "");
            post.body = p.optString("selftext", "");
            posts.add(post);
            addComments(post, p.optJSONArray("comments"), post, now);
        }

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        final int port = server.getAddress().getPort();
        HttpRequest.setConnectionFactory(new HttpRequest.ConnectionFactory() {
            public HttpURLConnection create(URL url) throws IOException {
                return (HttpURLConnection) new URL("http://127.0.0.1:" + port + url.getFile()).openConnection(Proxy.NO_PROXY);
            }

            public HttpURLConnection create(URL url, Proxy proxy) throws IOException {
                return create(url);
            }
        });
    }

    public void stop() {
        HttpRequest.setConnectionFactory(null);
        server.stop(0);
    }

    private Thing thing(String kind, JSONObject source, String subreddit, String parent, long now) throws JSONException {
        Thing t = new Thing();
        t.kind = kind;
        t.source = source;
        t.id = source.getString("id");
        t.author = source.getString("author");
        t.subreddit = subreddit;
        t.parent = parent;
        t.ups = source.getInt("ups");
        t.downs = source.getInt("downs");
        t.gilded = source.optInt("gilded");
        t.created = now - source.getLong("age");
        things.put(t.name(), t);
        return t;
    }

    private void addComments(Thing post, JSONArray array, Thing parent, long now) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject c = array.getJSONObject(i);
            Thing comment = thing("t1", c, post.subreddit, parent.name(), now);
            comment.body = c.getString("body");
            comment.link = post.name();
            parent.replies.add(comment);
            addComments(post, c.optJSONArray("replies"), comment, now);
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        requests.add(exchange.getRequestMethod() + " " + uri.getRawPath());
        System.out.println("reddit stand-in: " + exchange.getRequestMethod() + " " + uri.getRawPath() + (uri.getRawQuery() == null ? "" : " " + uri.getRawQuery()));
        Map<String, String> params = parse(uri.getRawQuery());
        params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Token token = authorization == null ? null : tokens.get(authorization.replaceFirst("(?i)^bearer ", ""));
        if (token != null && token.expires <= System.currentTimeMillis())
            token = null;
        int status = 200;
        String type = "application/json";
        byte[] body;
        try {
            Object answer = answer(exchange.getRequestMethod(), uri.getRawPath(), params, token);
            if (answer instanceof Integer) {
                status = (Integer) answer;
                answer = new JSONObject().put("message", status == 404 ? "Not Found" : status == 401 ? "Unauthorized" : "Forbidden").put("error", status);
            } else if (answer instanceof String) {
                type = "text/html";
                status = ((String) answer).startsWith("<p>Error") ? 400 : 200;
            }
            if (answer instanceof byte[]) {
                type = "image/png";
                body = (byte[]) answer;
            } else {
                if (answer instanceof JSONObject && ((JSONObject) answer).has("error") && !(((JSONObject) answer).get("error") instanceof Integer))
                    status = 400;
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            status = 500;
            body = ("{\"error\": \"" + e.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * Returns a JSONObject or JSONArray to send, a String of HTML, image bytes, or an Integer error
     * status.
     */
    private Object answer(String method, String path, Map<String, String> params, Token token) throws JSONException, IOException {
        String user = token == null ? null : token.user;
        Matcher m;
        if (path.equals("/api/v1/access_token"))
            return grant(params);
        if (path.equals("/api/v1/authorize"))
            return authorizePage(params);
        for (Thing post : posts)
            if (post.thumbnail.endsWith(path) && path.length() > 1) {
                InputStream image = RedditStub.class.getResourceAsStream("/images" + path.substring(path.lastIndexOf('/')));
                return image == null ? 404 : readAll(image);
            }
        // The API answers only requests that carry a token it issued and that has not expired.
        if (token == null)
            return 401;
        if (path.equals("/api/v1/me")) {
            if (user == null)
                return 401;
            JSONObject u = users.get(user);
            return new JSONObject().put("name", u.getString("name")).put("link_karma", u.getInt("link_karma"))
                    .put("comment_karma", u.getInt("comment_karma"))
                    .put("inbox_count", u.getInt("inbox_count") + inbox(user))
                    .put("expires_in", (token.expires - System.currentTimeMillis()) / 1000);
        }
        if (path.equals("/subreddits/mine/subscriber")) {
            if (user == null)
                return 401;
            List<JSONObject> items = new ArrayList<>();
            JSONArray subscriptions = users.get(user).getJSONArray("subscriptions");
            for (int i = 0; i < subscriptions.length(); i++)
                items.add(new JSONObject().put("kind", "t5").put("data", new JSONObject()
                        .put("display_name", subscriptions.getString(i)).put("name", "t5_" + subscriptions.getString(i).toLowerCase())));
            return listing(items, params.get("after"));
        }
        if (method.equals("POST") && path.startsWith("/api/")) {
            if (user == null)
                return 403;
            return action(path, params, user);
        }
        if ((m = Pattern.compile("^(?:/r/([^/]+))?/(hot|new|controversial|top)/?$").matcher(path)).find())
            return postListing(m.group(1), m.group(2), params.get("after"), user);
        // Sort and limit parameters are ignored here, and the whole reply tree comes back in
        // stored order. Reddit sorts comments and replaces long or deep parts of a thread with
        // more items.
        if ((m = Pattern.compile("^/r/[^/]+/comments/([^/]+)").matcher(path)).find()) {
            Thing post = things.get("t3_" + m.group(1));
            if (post == null)
                return 404;
            List<JSONObject> postItem = new ArrayList<>();
            postItem.add(postJSON(post, user));
            return new JSONArray().put(listing(postItem, null)).put(commentListing(post.replies, user, true));
        }
        if ((m = Pattern.compile("^/user/([^/]+)/overview").matcher(path)).find()) {
            if (!users.containsKey(m.group(1).toLowerCase()))
                return 404;
            List<Thing> own = new ArrayList<>();
            for (Thing t : things.values())
                if (t.author.equalsIgnoreCase(m.group(1)))
                    own.add(t);
            own.sort(Comparator.comparingLong((Thing t) -> -t.created));
            List<JSONObject> items = new ArrayList<>();
            for (Thing t : own)
                items.add(t.kind.equals("t3") ? postJSON(t, user) : commentJSON(t, user, false));
            return listing(items, null);
        }
        return 404;
    }

    /**
     * No client credentials are checked here. Reddit's token endpoint requires the app's client id
     * through HTTP Basic authentication.
     */
    private JSONObject grant(Map<String, String> params) throws JSONException {
        String grantType = String.valueOf(params.get("grant_type"));
        String user;
        String refresh = null;
        if (grantType.equals("https://oauth.reddit.com/grants/installed_client") && params.containsKey("device_id")) {
            user = null;
        } else if (grantType.equals("authorization_code")) {
            String[] code = codes.remove(String.valueOf(params.get("code")));
            if (code == null || !code[1].equals(params.get("redirect_uri")))
                return new JSONObject().put("error", "invalid_grant");
            user = code[0];
            refresh = UUID.randomUUID().toString();
            refreshTokens.put(refresh, user);
        } else if (grantType.equals("refresh_token")) {
            user = refreshTokens.get(String.valueOf(params.get("refresh_token")));
            if (user == null)
                return new JSONObject().put("error", "invalid_grant");
        } else {
            return new JSONObject().put("error", "unsupported_grant_type");
        }
        String access = UUID.randomUUID().toString();
        tokens.put(access, new Token(user, System.currentTimeMillis() + tokenLifetime * 1000L));
        JSONObject answer = new JSONObject().put("access_token", access).put("token_type", "bearer")
                .put("expires_in", tokenLifetime).put("scope", "*");
        return refresh == null ? answer : answer.put("refresh_token", refresh);
    }

    private String authorizePage(Map<String, String> params) {
        String redirect = params.get("redirect_uri");
        if (redirect == null)
            return "<p>Error: no redirect_uri</p>";
        StringBuilder page = new StringBuilder("<html><body><h1>Sign in</h1>\n");
        for (JSONObject u : users.values()) {
            String code = UUID.randomUUID().toString();
            codes.put(code, new String[]{u.optString("name").toLowerCase(), redirect});
            page.append("<p><a href=\"").append(redirect).append("?state=").append(params.get("state"))
                    .append("&code=").append(code).append("\">").append(u.optString("name")).append("</a></p>\n");
        }
        return page.append("</body></html>").toString();
    }

    private Object action(String path, Map<String, String> params, String user) throws JSONException {
        if (path.equals("/api/vote") || path.equals("/api/hide")) {
            Thing thing = things.get(String.valueOf(params.get("id")));
            if (thing == null)
                return 404;
            if (path.equals("/api/hide")) {
                hiddenFor(user).add(thing.name());
            } else {
                int dir = Integer.parseInt(String.valueOf(params.get("dir")));
                votesOf(user).put(thing.name(), Math.max(-1, Math.min(1, dir)));
            }
            return new JSONObject();
        }
        if (path.equals("/api/compose")) {
            JSONArray errors = new JSONArray();
            if (!users.containsKey(String.valueOf(params.get("to")).toLowerCase()))
                errors.put(new JSONArray().put("USER_DOESNT_EXIST").put("that user doesn't exist").put("to"));
            if (params.get("subject") == null || params.get("subject").trim().isEmpty())
                errors.put(new JSONArray().put("NO_SUBJECT").put("please enter a subject").put("subject"));
            if (params.get("text") == null || params.get("text").trim().isEmpty())
                errors.put(new JSONArray().put("NO_TEXT").put("we need something here").put("text"));
            if (errors.length() == 0) {
                Map<String, String> message = new HashMap<>();
                message.put("from", user);
                message.put("to", params.get("to").toLowerCase());
                message.put("subject", params.get("subject"));
                message.put("text", params.get("text"));
                messages.add(message);
            }
            return new JSONObject().put("json", new JSONObject().put("errors", errors));
        }
        return 404;
    }

    private Object postListing(String subreddit, String sort, String after, String user) throws JSONException {
        Set<String> shown = new HashSet<>();
        if (subreddit != null) {
            if (!subreddits.containsKey(subreddit.toLowerCase()))
                return 404;
            shown.add(subreddit.toLowerCase());
        } else if (user != null) {
            JSONArray subscriptions = users.get(user).getJSONArray("subscriptions");
            for (int i = 0; i < subscriptions.length(); i++)
                shown.add(subscriptions.getString(i).toLowerCase());
        } else {
            shown.addAll(subreddits.keySet());
        }
        List<Thing> chosen = new ArrayList<>();
        // A user's hidden posts stay in this listing, flagged hidden: true, whereas reddit leaves
        // them out of that user's listings.
        for (Thing post : posts)
            if (shown.contains(post.subreddit.toLowerCase()))
                chosen.add(post);
        final long now = System.currentTimeMillis() / 1000;
        Comparator<Thing> order;
        // Neither hot nor controversial here is reddit's ranking. Reddit ranks hot by the
        // logarithm of the score plus a term that grows with posting time. Its controversial order
        // raises the vote total to a power set by the split instead of multiplying by it.
        if (sort.equals("new"))
            order = Comparator.comparingLong((Thing t) -> -t.created);
        else if (sort.equals("top"))
            order = Comparator.comparingInt((Thing t) -> -score(t));
        else if (sort.equals("controversial"))
            // Most votes first, weighed by how evenly they split between up and down.
            order = Comparator.comparingDouble((Thing t) -> -(double) (ups(t) + downs(t)) * Math.min(ups(t), downs(t)) / Math.max(1, Math.max(ups(t), downs(t))));
        else
            order = Comparator.comparingDouble((Thing t) -> -score(t) / Math.pow((now - t.created) / 3600.0 + 2, 1.5));
        chosen.sort(order);
        List<JSONObject> items = new ArrayList<>();
        for (Thing post : chosen)
            items.add(postJSON(post, user));
        return listing(items, after);
    }

    /** One page of the items after the one named by after, with the next page's cursor. */
    private JSONObject listing(List<JSONObject> items, String after) throws JSONException {
        int start = 0;
        if (after != null) {
            start = items.size();
            for (int i = 0; i < items.size(); i++)
                if (items.get(i).getJSONObject("data").getString("name").equals(after))
                    start = i + 1;
        }
        // The page size comes from the data file, and the request's limit parameter is ignored;
        // reddit honours limit.
        int end = Math.min(items.size(), start + pageSize);
        JSONArray children = new JSONArray();
        for (int i = start; i < end; i++)
            children.put(items.get(i));
        Object next = end < items.size() ? items.get(end - 1).getJSONObject("data").getString("name") : JSONObject.NULL;
        return new JSONObject().put("kind", "Listing").put("data", new JSONObject().put("after", next).put("children", children));
    }

    private JSONObject commentListing(List<Thing> comments, String user, boolean withReplies) throws JSONException {
        JSONArray children = new JSONArray();
        for (Thing comment : comments)
            children.put(commentJSON(comment, user, withReplies));
        return new JSONObject().put("kind", "Listing").put("data", new JSONObject().put("after", JSONObject.NULL).put("children", children));
    }

    private JSONObject postJSON(Thing post, String user) throws JSONException {
        boolean self = post.url == null;
        String permalink = "/r/" + post.subreddit + "/comments/" + post.id + "/";
        String url = self ? "https://www.reddit.com" + permalink : post.url;
        JSONObject data = common(post, user)
                .put("title", escape(post.source.getString("title")))
                .put("domain", self ? "self." + post.subreddit : URI.create(url).getHost())
                .put("url", url).put("permalink", permalink).put("thumbnail", self ? "" : post.thumbnail)
                .put("selftext", post.body).put("selftext_html", post.body.isEmpty() ? JSONObject.NULL : html(post.body))
                .put("is_self", self).put("num_comments", count(post.replies))
                .put("hidden", user != null && hiddenFor(user).contains(post.name()))
                .put("clicked", false).put("visited", false).put("over_18", false).put("archived", false)
                .put("stickied", false).put("link_flair_text", JSONObject.NULL);
        return new JSONObject().put("kind", "t3").put("data", data);
    }

    private JSONObject commentJSON(Thing comment, String user, boolean withReplies) throws JSONException {
        JSONObject data = common(comment, user)
                .put("body", comment.body).put("body_html", html(comment.body))
                .put("author_flair_text", JSONObject.NULL).put("parent_id", comment.parent)
                .put("link_id", comment.link).put("score_hidden", false).put("distinguished", JSONObject.NULL)
                .put("replies", withReplies && !comment.replies.isEmpty() ? commentListing(comment.replies, user, true) : "");
        return new JSONObject().put("kind", "t1").put("data", data);
    }

    private JSONObject common(Thing t, String user) throws JSONException {
        Integer vote = user == null ? null : votesOf(user).get(t.name());
        return new JSONObject().put("id", t.id).put("name", t.name()).put("author", t.author)
                .put("subreddit", t.subreddit).put("subreddit_id", "t5_" + t.subreddit.toLowerCase())
                .put("score", score(t)).put("ups", ups(t)).put("downs", downs(t)).put("gilded", t.gilded)
                .put("likes", vote == null || vote == 0 ? JSONObject.NULL : (Object) (vote > 0))
                .put("saved", false).put("edited", false).put("created", t.created).put("created_utc", t.created);
    }

    private int ups(Thing t) {
        return t.ups + votesWithSign(t, 1);
    }

    private int downs(Thing t) {
        return t.downs + votesWithSign(t, -1);
    }

    /** How many users voted on the thing in the given direction. */
    private int votesWithSign(Thing t, int sign) {
        int n = 0;
        for (Map<String, Integer> userVotes : votes.values())
            if (userVotes.containsKey(t.name()) && Integer.signum(userVotes.get(t.name())) == sign)
                n++;
        return n;
    }

    private int score(Thing t) {
        return ups(t) - downs(t);
    }

    private int count(List<Thing> comments) {
        int n = comments.size();
        for (Thing comment : comments)
            n += count(comment.replies);
        return n;
    }

    private int inbox(String user) {
        int n = 0;
        for (Map<String, String> message : messages)
            if (message.get("to").equals(user))
                n++;
        return n;
    }

    private Map<String, Integer> votesOf(String user) {
        if (!votes.containsKey(user))
            votes.put(user, new HashMap<String, Integer>());
        return votes.get(user);
    }

    private Set<String> hiddenFor(String user) {
        if (!hidden.containsKey(user))
            hidden.put(user, new HashSet<String>());
        return hidden.get(user);
    }

    /** Markdown paragraphs and [text](url) links as HTML, entity-escaped as the API sends it. */
    private static String html(String markdown) {
        StringBuilder html = new StringBuilder("<div class=\"md\">");
        for (String paragraph : markdown.split("\n\\s*\n"))
            html.append("<p>").append(escape(paragraph).replaceAll("\\[([^\\]]*)\\]\\(([^)\\s]*)\\)", "<a href=\"$2\">$1</a>")).append("</p>\n");
        return escape(html.append("</div>").toString());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty())
            return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
