/*
 * Stand-in for the board's back-end servers (api.board.example, api.tvboard.example,
 * api.tvfiles.example and board.example), so that the app can run and be tested on this machine.
 * It is not the real service: it keeps accounts, groups, their files and the latest release in a
 * plain JSON data file, issues and checks its own tokens, and draws icons and images as solid
 * shapes in the colours the data gives.
 *
 * Run from the project folder: java -cp <fastjson jar> stubs/BoardServer.java [data file] [port]
 * (defaults: stubs/board.json, 443). stubs/hosts and stubs/jvm.args point the app at it.
 */

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Requests enter handle, which gathers query or POST-body parameters for route; any exception
 * becomes a 500 carrying the exception text. A phone-and-password login yields a token in
 * tempTokens, which group-login removes and trades for a token in groupTokens naming one group the
 * account belongs to. Other /tv/v1/ paths need that token as a Bearer header, else bearer answers
 * 401, and refresh-token swaps it for a new one. JSON answers share one envelope of success plus
 * payload or errorCode and message, with refusals still sent as 200; file, apk, icon and image
 * paths send raw bytes, and anything else gets 404.
 */
public class BoardServer {

    static final String[] SECTIONS = {"shortcuts", "sharedFiles", "supportFiles"};
    static Path dataFile;
    static JSONObject data;
    /** Temporary token from a login, to the account's phone. */
    static final Map<String, String> tempTokens = new ConcurrentHashMap<>();
    /** Group token, to the id of the group it opens. */
    static final Map<String, String> groupTokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        dataFile = Paths.get(args.length > 0 ? args[0] : "stubs/board.json");
        data = JSON.parseObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;

        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/server.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", BoardServer::handle);
        server.start();
        System.out.println("board stand-in listening on 127.0.0.1:" + port + " with " + dataFile);
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange, exchange.getRequestURI().getPath(), params(exchange));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void route(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        switch (path) {
            case "/tv/v1/login-and-get-groups": {
                JSONObject account = account(params.get("phone"));
                if (account == null || !account.getString("password").equals(params.get("password"))) {
                    refuse(exchange, "LOGIN_FAILED", "手机号或密码错误");
                    return;
                }
                JSONArray groups = new JSONArray();
                for (Object id : account.getJSONArray("groups")) {
                    JSONObject group = new JSONObject();
                    group.put("id", id);
                    group.put("name", data.getJSONObject("groups").getJSONObject((String) id).getString("name"));
                    groups.add(group);
                }
                JSONObject payload = new JSONObject();
                payload.put("token", issue(tempTokens, account.getString("phone")));
                payload.put("groups", groups);
                succeed(exchange, payload);
                return;
            }
            case "/tv/v1/group-login": {
                JSONObject account = account(tempTokens.get(String.valueOf(params.get("token"))));
                if (account == null) {
                    refuse(exchange, "TOKEN_INVALID", "登录已失效，请重新登录");
                } else if (!account.getJSONArray("groups").contains(params.get("groupId"))) {
                    refuse(exchange, "NOT_MEMBER", "您不是该群的成员");
                } else {
                    tempTokens.remove(params.get("token"));
                    succeed(exchange, issue(groupTokens, params.get("groupId")));
                }
                return;
            }
            case "/tv/v1/upgrade-check": {
                JSONObject release = data.getJSONObject("release");
                int version = version(params);
                if (version < 0) {
                    refuse(exchange, "BAD_VERSION", "版本号无效");
                    return;
                }
                JSONObject payload = new JSONObject();
                payload.put("needUpdate", version < release.getIntValue("versionCode"));
                if (payload.getBooleanValue("needUpdate")) {
                    payload.putAll(release);
                    payload.remove("apk");
                    payload.remove("mandatoryBelow");
                    payload.put("isMandatory", version < release.getIntValue("mandatoryBelow"));
                    payload.put("downloadUrl", "https://api.tvboard.example/release/" + release.get("versionCode") + ".apk");
                }
                succeed(exchange, payload);
                return;
            }
            case "/tv/v1/upgrade-log":
                if (version(params) < 0) {
                    refuse(exchange, "BAD_VERSION", "版本号无效");
                    return;
                }
                System.out.println("upgrade-log version=" + params.get("version")
                        + " device=" + exchange.getRequestHeaders().getFirst("Device"));
                succeed(exchange, null);
                return;
            default:
                break;
        }

        if (path.startsWith("/tv/v1/")) {
            String groupId = bearer(exchange);
            if (groupId == null) {
                return;
            }
            JSONObject group = data.getJSONObject("groups").getJSONObject(groupId);
            switch (path) {
                case "/tv/v1/refresh-token":
                    groupTokens.remove(token(exchange));
                    succeed(exchange, issue(groupTokens, groupId));
                    return;
                case "/tv/v1/main": {
                    JSONObject payload = new JSONObject();
                    JSONObject info = new JSONObject();
                    info.put("name", group.getString("name"));
                    info.put("logoUrl", group.getString("logoUrl"));
                    payload.put("group", info);
                    for (String section : SECTIONS) {
                        payload.put(section, group.getJSONArray(section));
                    }
                    succeed(exchange, payload);
                    return;
                }
                case "/tv/v1/download-url": {
                    String id = params.get("id");
                    if (!data.getJSONObject("files").containsKey(id) || !holds(group, id)) {
                        refuse(exchange, "NOT_FOUND", "文件不存在");
                    } else {
                        succeed(exchange, "https://api.tvfiles.example/files/" + id);
                    }
                    return;
                }
                default:
                    break;
            }
        } else if (path.startsWith("/files/") && data.getJSONObject("files").containsKey(path.substring(7))) {
            send(exchange, 200, "application/octet-stream", data.getJSONObject("files").getString(path.substring(7)).getBytes(StandardCharsets.UTF_8));
            return;
        } else if (path.equals("/release/" + data.getJSONObject("release").get("versionCode") + ".apk")) {
            send(exchange, 200, "application/vnd.android.package-archive",
                    Files.readAllBytes(dataFile.resolveSibling(data.getJSONObject("release").getString("apk"))));
            return;
        } else if (path.startsWith("/pan/icons/square-o/") && path.endsWith(".svg")) {
            String colour = data.getJSONObject("icons").getString(path.substring(20, path.length() - 4));
            if (colour != null) {
                String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"64\" height=\"64\" viewBox=\"0 0 64 64\">"
                        + "<rect width=\"64\" height=\"64\" rx=\"8\" fill=\"" + colour + "\"/></svg>";
                send(exchange, 200, "image/svg+xml", svg.getBytes(StandardCharsets.UTF_8));
                return;
            }
        } else if (path.startsWith("/pan/images/") && path.endsWith(".png")) {
            String colour = data.getJSONObject("images").getString(path.substring(12, path.length() - 4));
            if (colour != null) {
                BufferedImage image = new BufferedImage(160, 80, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics graphics = image.getGraphics();
                graphics.setColor(Color.decode(colour));
                graphics.fillRect(0, 0, 160, 80);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                send(exchange, 200, "image/png", png.toByteArray());
                return;
            }
        }
        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject account(String phone) {
        for (Object account : data.getJSONArray("accounts")) {
            if (((JSONObject) account).getString("phone").equals(phone)) {
                return (JSONObject) account;
            }
        }
        return null;
    }

    static boolean holds(JSONObject group, String fileId) {
        for (String section : SECTIONS) {
            for (Object file : group.getJSONArray(section)) {
                if (((JSONObject) file).getString("fileId").equals(fileId)) {
                    return true;
                }
            }
        }
        return false;
    }

    static String issue(Map<String, String> tokens, String owner) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, owner);
        return token;
    }

    static int version(Map<String, String> params) {
        try {
            return Integer.parseInt(params.get("version"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String token(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
    }

    /**
     * The group that the request's bearer token opens. Without a valid token it answers 401 with
     * a Bearer challenge, the only thing after which the app's client sends its token.
     */
    static String bearer(HttpExchange exchange) throws IOException {
        String token = token(exchange);
        String groupId = token == null ? null : groupTokens.get(token);
        if (groupId == null) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Bearer realm=\"board\"");
            send(exchange, 401, "application/json", envelope(false, "UNAUTHORIZED", "请先登录"));
        }
        return groupId;
    }

    static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if ("POST".equals(exchange.getRequestMethod())) {
            query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    static byte[] envelope(boolean success, Object payloadOrCode, String message) {
        JSONObject body = new JSONObject();
        body.put("success", success);
        if (success) {
            body.put("payload", payloadOrCode);
        } else {
            body.put("errorCode", payloadOrCode);
            body.put("message", message);
        }
        return JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8);
    }

    static void succeed(HttpExchange exchange, Object payload) throws IOException {
        send(exchange, 200, "application/json", envelope(true, payload, null));
    }

    static void refuse(HttpExchange exchange, String errorCode, String message) throws IOException {
        send(exchange, 200, "application/json", envelope(false, errorCode, message));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
