/*
 * Stand-in for the comment server (changyan.sohu.com) and its sign-in, for the tests and the example.
 * It is not the real server: it keeps in memory what the SDK sends it and computes every answer from
 * that state. Start it with `java stubs/CyanServer.java PORT` and point the SDK at it with
 * -Dcyan.server=http://127.0.0.1:PORT; the tests start it in-process on a free port.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CyanServer {
    static class Topic {
        long id;
        String title;
    }

    static class User {
        long id;
        String nickname;
    }

    static class Cmt {
        long id, topicId, replyId, createTime;
        int support;
        float score;
        String content, attachUrl;
        User user;
    }

    /** Thrown by a handler to answer with an error status and a JSON error body. */
    static class Failure extends RuntimeException {
        final int status, code;

        Failure(int status, int code, String msg) {
            super(msg);
            this.status = status;
            this.code = code;
        }
    }

    private final HttpServer server;
    private final Map<String, Topic> topics = new HashMap<>();
    private final Map<Long, Cmt> comments = new LinkedHashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Set<String> codes = new HashSet<>();
    private final Map<Long, byte[]> attachments = new HashMap<>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private long nextId = 1;
    private long lastTime;

    private CyanServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static CyanServer start(int port) throws IOException {
        return new CyanServer(port);
    }

    public static void main(String[] args) throws IOException {
        CyanServer s = start(Integer.parseInt(args[0]));
        System.out.println("comment server stand-in on http://127.0.0.1:" + s.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** How many requests this path has been served. */
    public int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        hits.merge(path, 1, Integer::sum);
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> p = form(ex.getRequestURI().getRawQuery());
        Map<String, byte[]> files = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9), p, files);
        } else if (body.length > 0) {
            p.putAll(form(new String(body, StandardCharsets.UTF_8)));
        }
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        int status = 200;
        byte[] out;
        String contentType = "application/json; charset=utf-8";
        try {
            // This stub hands out a code at once, with no sign-in page and no user, whereas an
            // OAuth 2.0 authorization endpoint first has the user sign in before redirecting with
            // a code.
            if (path.equals("/api/oauth2/authorize") || path.equals("/upload/mobile/wap-page/slogin-wap.html")) {
                String code = UUID.randomUUID().toString();
                codes.add(code);
                ex.getResponseHeaders().add("Location", need(p, "redirect_uri") + "?code=" + code);
                status = 302;
                out = new byte[0];
            } else if (path.startsWith("/attachment/") || path.equals("/avatar.png")) {
                out = path.equals("/avatar.png") ? Files.readAllBytes(Paths.get("stubs", "avatar.png"))
                        : attachments.get(Long.parseLong(path.substring(12)));
                if (out == null) {
                    throw new Failure(404, 10003, "附件不存在");
                }
                contentType = "image/png";
            } else {
                out = api(path, p, files, base).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Failure f) {
            status = f.status;
            out = ("{\"error_code\":" + f.code + ",\"error_msg\":" + q(f.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 400;
            out = ("{\"error_code\":10001,\"error_msg\":" + q("参数错误:" + e) + "}").getBytes(StandardCharsets.UTF_8);
        }
        System.out.println(ex.getRequestMethod() + " " + path + " -> " + status);
        ex.getResponseHeaders().add("Content-Type", contentType);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String api(String path, Map<String, String> p, Map<String, byte[]> files, String base) {
        switch (path) {
            case "/api/oauth2/token": {
                if (!codes.remove(need(p, "code"))) {
                    throw new Failure(400, 10004, "授权码无效");
                }
                User u = new User();
                u.id = nextId++;
                u.nickname = "用户" + u.id;
                String token = UUID.randomUUID().toString();
                users.put(token, u);
                return "{\"access_token\":" + q(token) + ",\"expired_in\":2592000}";
            }
            case "/stat/uvstat":
                need(p, "client_id");
                return "{\"count\":" + hits("/stat/uvstat") + "}";
            case "/api/2/topic/load": {
                String sourceId = need(p, "topic_source_id");
                Topic t = topics.get(sourceId);
                if (t == null) {
                    t = new Topic();
                    t.id = nextId++;
                    t.title = p.get("topic_title");
                    topics.put(sourceId, t);
                }
                List<Cmt> all = listed(t.id, p);
                List<Cmt> hots = new ArrayList<>();
                for (Cmt c : all) {
                    if (c.support > 0) {
                        hots.add(c);
                    }
                }
                hots.sort(Comparator.comparingInt((Cmt c) -> -c.support));
                int pageSize = num(p, "page_size", 10);
                return "{\"topic_id\":" + t.id + ",\"hots\":" + array(hots.subList(0, Math.min(hots.size(), num(p, "hot_size", 5))), p, base)
                        + ",\"comments\":" + array(page(all, 1, pageSize), p, base)
                        + ",\"total_page_no\":" + (all.size() + pageSize - 1) / pageSize + "}";
            }
            case "/api/2/topic/comments":
                return "{\"comments\":" + array(page(listed(topic(p).id, p), num(p, "page_no", 1), num(p, "page_size", 10)), p, base) + "}";
            case "/api/2/comment/submit": {
                User u = user(p);
                Cmt c = new Cmt();
                c.topicId = topic(p).id;
                c.replyId = num(p, "reply_id", 0);
                if (c.replyId != 0 && (comment(c.replyId).topicId != c.topicId)) {
                    throw new Failure(400, 10001, "回复的评论不在这个话题中");
                }
                c.content = need(p, "content");
                c.score = Float.parseFloat(p.getOrDefault("score", "0"));
                c.attachUrl = p.get("attach_url");
                c.user = u;
                c.id = nextId++;
                c.createTime = lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
                comments.put(c.id, c);
                return "{\"id\":" + c.id + "}";
            }
            case "/api/2/user/info": {
                User u = user(p);
                return "{\"user_id\":" + u.id + ",\"nickname\":" + q(u.nickname) + ",\"img_url\":" + q(base + "/avatar.png") + "}";
            }
            case "/api/2/comment/action": {
                Cmt c = comment(num(p, "comment_id", 0));
                if (!"ding".equals(p.get("action_type"))) {
                    throw new Failure(400, 10001, "不支持的操作");
                }
                return "{\"count\":" + ++c.support + "}";
            }
            case "/api/2/comment/attachment": {
                byte[] file = files.get("file");
                if (file == null) {
                    throw new Failure(400, 10001, "没有上传文件");
                }
                long id = nextId++;
                attachments.put(id, file);
                return "{\"url\":" + q(base + "/attachment/" + id) + "}";
            }
            default:
                throw new Failure(404, 10003, "没有这个接口:" + path);
        }
    }

    /** A topic's comments in the order asked; the "indent" style lists only top-level comments. */
    private List<Cmt> listed(long topicId, Map<String, String> p) {
        List<Cmt> list = new ArrayList<>();
        for (Cmt c : comments.values()) {
            if (c.topicId == topicId && (c.replyId == 0 || !"indent".equals(p.get("style")))) {
                list.add(c);
            }
        }
        Comparator<Cmt> byTime = Comparator.comparingLong(c -> c.createTime);
        list.sort("time_asc".equals(p.get("order_by")) ? byTime : byTime.reversed());
        return list;
    }

    private static List<Cmt> page(List<Cmt> list, int pageNo, int pageSize) {
        int from = Math.min(list.size(), (pageNo - 1) * pageSize);
        return list.subList(from, Math.min(list.size(), from + pageSize));
    }

    private String array(List<Cmt> list, Map<String, String> p, String base) {
        StringBuilder sb = new StringBuilder("[");
        for (Cmt c : list) {
            sb.append(sb.length() > 1 ? "," : "").append(json(c, p, base));
        }
        return sb.append(']').toString();
    }

    /**
     * One comment. With p, it carries in "comments" the chain it answers, nearest first ("floor"), or
     * all the replies under it ("indent"), cut to depth or sub_size when they are set.
     */
    private String json(Cmt c, Map<String, String> p, String base) {
        StringBuilder sb = new StringBuilder("{\"comment_id\":").append(c.id)
                .append(",\"content\":").append(q(c.content))
                .append(",\"create_time\":").append(c.createTime)
                .append(",\"reply_id\":").append(c.replyId)
                .append(",\"support_count\":").append(c.support)
                .append(",\"score\":").append(c.score)
                .append(",\"passport\":{\"user_id\":").append(c.user.id)
                .append(",\"nickname\":").append(q(c.user.nickname))
                .append(",\"img_url\":").append(q(base + "/avatar.png")).append('}');
        if (c.attachUrl != null) {
            sb.append(",\"attachments\":[{\"url\":").append(q(c.attachUrl)).append("}]");
        }
        if (p != null) {
            List<Cmt> related = new ArrayList<>();
            if ("indent".equals(p.get("style"))) {
                for (Cmt r : comments.values()) {
                    if (r != c && root(r) == c) {
                        related.add(r);
                    }
                }
            } else {
                for (long id = c.replyId; id != 0; id = comments.get(id).replyId) {
                    related.add(comments.get(id));
                }
            }
            int limit = num(p, "indent".equals(p.get("style")) ? "sub_size" : "depth", 0);
            if (limit > 0 && related.size() > limit) {
                related = related.subList(0, limit);
            }
            sb.append(",\"comments\":[");
            for (int i = 0; i < related.size(); i++) {
                sb.append(i > 0 ? "," : "").append(json(related.get(i), null, base));
            }
            sb.append(']');
        }
        return sb.append('}').toString();
    }

    private Cmt root(Cmt c) {
        while (c.replyId != 0) {
            c = comments.get(c.replyId);
        }
        return c;
    }

    private Topic topic(Map<String, String> p) {
        long id = num(p, "topic_id", 0);
        for (Topic t : topics.values()) {
            if (t.id == id) {
                return t;
            }
        }
        throw new Failure(404, 10003, "话题不存在");
    }

    private Cmt comment(long id) {
        Cmt c = comments.get(id);
        if (c == null) {
            throw new Failure(404, 10003, "评论不存在");
        }
        return c;
    }

    private User user(Map<String, String> p) {
        User u = users.get(p.get("access_token"));
        if (u == null) {
            throw new Failure(401, 10002, "请先登录");
        }
        return u;
    }

    private static String need(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.isEmpty()) {
            throw new Failure(400, 10001, "缺少参数:" + name);
        }
        return v;
    }

    private static int num(Map<String, String> p, String name, int dflt) {
        String v = p.get(name);
        return v == null ? dflt : Integer.parseInt(v);
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : raw.split(Pattern.quote("--" + boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher m = name.matcher(part);
            if (headerEnd < 0 || !m.find()) {
                continue;
            }
            byte[] value = part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, headerEnd).contains("filename=")) {
                files.put(m.group(1), value);
            } else {
                p.put(m.group(1), new String(value, StandardCharsets.UTF_8));
            }
        }
    }

    private static String q(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                sb.append('\\').append(ch);
            } else if (ch < 0x20) {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }
}
