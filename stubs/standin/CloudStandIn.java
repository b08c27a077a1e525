/*
 * Stand-in for the maker's cloud service, which can't be had here. It is a small HTTP server
 * (JDK com.sun.net.httpserver) on 127.0.0.1 that keeps users, tokens, orders, activated cards,
 * card codes, voice models with their cover images, and each user's voice-changer settings,
 * effect switches and equalizer in memory, loaded from stubs/cloud-data.json. It answers the
 * paths, headers and bodies that the app sends with the fields that the app reads, and with the
 * app's error shapes (error/detail/message, 400, 401, 403). Access tokens expire, so the app's
 * refresh path runs; refresh tokens rotate. It also runs the UDP voice node (VoiceNode) at the
 * port that the allocation hands out.
 *
 * Start (see README): mvn -q test-compile exec:java -Dexec.classpathScope=test
 *     -Dexec.mainClass=standin.CloudStandIn
 * The app is pointed at it with the system property api.base.url.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CloudStandIn {
    public final HttpServer server;
    /** The voice node's socket; its port is what allocate-port hands out. */
    public final DatagramSocket voiceSocket;
    public final VoiceNode voiceNode;
    private final long accessTtlMillis;
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, JSONObject> cardCodes = new HashMap<>();
    private final Map<String, Object[]> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, JSONObject> currentOrders = new HashMap<>();
    /** Per user: the row of the user's orders that the current allocation runs under. */
    private final Map<String, JSONObject> openOrders = new HashMap<>();
    private long lastOrderId;
    private final Map<String, JSONObject> settings = new HashMap<>();
    /** Per user: "dsp" (effect switches), "input"/"output" (EQ sides), "revision", "preset". */
    private final Map<String, JSONObject> effects = new HashMap<>();
    private final JSONObject defaultEffects;
    private final JSONArray models;
    private final JSONObject defaultSettings;

    /** An answer with its status; thrown to end a request early. */
    private static final class Reply extends Exception {
        final int status;
        final JSONObject body;

        Reply(int status, String key, String message) {
            super(message);
            this.status = status;
            JSONObject error = new JSONObject();
            try {
                error.put(key, message);
            } catch (JSONException ignored) {
            }
            this.body = error;
        }
    }

    private CloudStandIn(JSONObject data, int port) throws IOException, JSONException {
        accessTtlMillis = data.optLong("access_ttl_seconds", 900) * 1000L;
        JSONArray list = data.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            JSONObject user = list.getJSONObject(i);
            users.put(user.getString("email").toLowerCase(), user);
            JSONArray orders = user.optJSONArray("orders");
            for (int j = 0; orders != null && j < orders.length(); j++) {
                lastOrderId = Math.max(lastOrderId, orders.getJSONObject(j).optLong("id"));
            }
        }
        JSONArray codes = data.optJSONArray("card_codes");
        for (int i = 0; codes != null && i < codes.length(); i++) {
            cardCodes.put(codes.getJSONObject(i).getString("card_uuid"), codes.getJSONObject(i));
        }
        models = data.getJSONArray("models");
        defaultSettings = data.getJSONObject("settings");
        defaultEffects = data.getJSONObject("effects");
        voiceSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        voiceNode = new VoiceNode(voiceSocket);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static CloudStandIn start(Path dataFile, int port) throws IOException, JSONException {
        return new CloudStandIn(new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)), port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        voiceSocket.close();
    }

    /** Ends every access token's life now, as time would; refresh tokens stay valid. */
    public synchronized void expireAccessTokens() {
        for (Object[] token : accessTokens.values()) token[1] = 0L;
    }

    /** The voice-changer settings the app last wrote for a user. */
    public synchronized JSONObject settingsOf(String email) {
        return settings(users.get(email.toLowerCase()).optString("uuid"));
    }

    /** The effect switches and EQ the app last wrote for a user. */
    public synchronized JSONObject effectsOf(String email) {
        return effects(users.get(email.toLowerCase()).optString("uuid"));
    }

    public static void main(String[] args) throws Exception {
        CloudStandIn standIn = start(Paths.get(args.length > 0 ? args[0] : "stubs/cloud-data.json"),
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Cloud stand-in at " + standIn.baseUrl() + " (voice node UDP port "
                + standIn.voiceSocket.getLocalPort() + "); run the app with -Dapi.base.url=" + standIn.baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object answer;
            synchronized (this) {
                answer = route(exchange, exchange.getRequestMethod(), exchange.getRequestURI().getPath(), body);
            }
            if (answer instanceof byte[]) {
                out = (byte[]) answer;
                type = "image/png";
            } else {
                out = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Reply reply) {
            status = reply.status;
            out = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            out = ("{\"error\":\"请求格式错误\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private Object route(HttpExchange exchange, String method, String path, String body) throws Exception {
        if ("POST".equals(method) && "/audio/auth/login/".equals(path)) return login(new JSONObject(body));
        if ("POST".equals(method) && "/audio/auth/refresh/".equals(path)) return refresh(new JSONObject(body));
        JSONObject user = authenticate(exchange);
        String uuid = user.getString("uuid");
        if (path.startsWith("/audio/proxy/voice-changer/")) return voiceChanger(exchange, user, method, path, body);
        switch (method + " " + path) {
            case "GET /audio/auth/me/":
                return publicUser(user);
            case "POST /audio/auth/logout/":
                accessTokens.values().removeIf(token -> uuid.equals(token[0]));
                refreshTokens.values().removeIf(uuid::equals);
                return new JSONObject();
            case "GET /audio/orders/current/":
                return currentOrders.getOrDefault(uuid, new JSONObject());
            case "GET /audio/orders/my-orders/":
                if (openOrders.containsKey(uuid)) meter(user, openOrders.get(uuid));
                return page(user.optJSONArray("orders"), 0, query(exchange, "limit", 5));
            case "GET /audio/packages/my-activated-cards/": {
                JSONArray cards = user.optJSONArray("cards");
                return new JSONObject().put("cards", page(cards, query(exchange, "offset", 0), query(exchange, "limit", 5)))
                        .put("total", cards == null ? 0 : cards.length());
            }
            case "POST /audio/orders/stop/":
                release(user);
                return new JSONObject();
            case "POST /audio/pcb/allocate-port/":
                return allocate(user, new JSONObject(body).optString("cloud_mode", "special_mobile"));
            case "GET /audio/pcb/my-device/":
                return new JSONObject().put("uuid", user.optString("device_uuid", ""));
            case "POST /audio/distribution/activate-card/":
                return activateCard(user, new JSONObject(body).optString("card_uuid"));
            default:
                throw new Reply(404, "detail", "接口不存在");
        }
    }

    private JSONObject login(JSONObject request) throws Exception {
        String email = request.optString("email").trim().toLowerCase();
        String password = request.optString("password");
        if (email.isEmpty() || password.isEmpty()) throw new Reply(400, "error", "请输入邮箱和密码");
        JSONObject user = users.get(email);
        // Refused logins and refreshes don't answer 401: under Robolectric the app's requests go
        // through the JDK's HttpURLConnection, which can't read a 401 to a request with a body.
        if (user == null || !password.equals(user.optString("password"))) throw new Reply(400, "detail", "邮箱或密码错误");
        return new JSONObject().put("tokens", issueTokens(user.getString("uuid"))).put("user", publicUser(user));
    }

    private JSONObject refresh(JSONObject request) throws Exception {
        String uuid = refreshTokens.remove(request.optString("refresh"));
        if (uuid == null) throw new Reply(403, "detail", "登录凭证无效，请重新登录");
        return issueTokens(uuid);
    }

    private JSONObject issueTokens(String uuid) throws JSONException {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, new Object[]{uuid, System.currentTimeMillis() + accessTtlMillis});
        refreshTokens.put(refresh, uuid);
        return new JSONObject().put("access", access).put("refresh", refresh);
    }

    private JSONObject authenticate(HttpExchange exchange) throws Exception {
        String header = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Object[] token = header.startsWith("Bearer ") ? accessTokens.get(header.substring(7)) : null;
        if (token == null || (Long) token[1] < System.currentTimeMillis()) {
            throw new Reply(401, "detail", "身份认证信息无效或已过期");
        }
        for (JSONObject user : users.values()) {
            if (user.getString("uuid").equals(token[0])) return user;
        }
        throw new Reply(401, "detail", "用户不存在");
    }

    private static JSONObject publicUser(JSONObject user) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : new String[]{"uuid", "parent_uuid", "email", "name", "expires_at", "ondemand_seconds"}) {
            out.put(key, user.has(key) ? user.get(key) : JSONObject.NULL);
        }
        return out;
    }

    private static int query(HttpExchange exchange, String name, int fallback) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return fallback;
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts[0].equals(name) && parts.length == 2) {
                try {
                    return Integer.parseInt(parts[1]);
                } catch (NumberFormatException e) {
                    return fallback;
                }
            }
        }
        return fallback;
    }

    private static JSONArray page(JSONArray items, int offset, int limit) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = Math.max(0, offset); items != null && i < items.length() && out.length() < limit; i++) {
            out.put(items.get(i));
        }
        return out;
    }

    /** Now, as the ISO-8601 text with an offset that the app reads. */
    private static String now() {
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now(ZoneOffset.ofHours(8)).truncatedTo(ChronoUnit.SECONDS));
    }

    private static boolean packageActive(JSONObject user) {
        String expiresAt = user.optString("expires_at", "");
        return !user.isNull("expires_at") && !expiresAt.isEmpty() && OffsetDateTime.parse(expiresAt).isAfter(OffsetDateTime.now());
    }

    /** Puts an entry first in one of the user's lists, made when missing: newest first. */
    private static void prepend(JSONObject user, String key, JSONObject entry) throws JSONException {
        JSONArray list = new JSONArray().put(entry);
        JSONArray old = user.optJSONArray(key);
        for (int i = 0; old != null && i < old.length(); i++) list.put(old.get(i));
        user.put(key, list);
    }

    /** Brings an open order's used seconds, and an on-demand order's remaining balance, up to now. */
    private static void meter(JSONObject user, JSONObject row) throws JSONException {
        long used = Duration.between(OffsetDateTime.parse(row.getString("start_time")), OffsetDateTime.now()).getSeconds();
        row.put("used_seconds", used);
        if ("ondemand".equals(row.optString("order_type"))) {
            row.put("ondemand_remaining_seconds", Math.max(0, user.optLong("ondemand_seconds") - used));
        }
    }

    /** Ends the user's allocation and closes its order; on demand, its used seconds leave the balance. */
    private void release(JSONObject user) throws JSONException {
        currentOrders.remove(user.getString("uuid"));
        JSONObject row = openOrders.remove(user.getString("uuid"));
        if (row == null) return;
        meter(user, row);
        row.put("status", "completed").put("end_time", now());
        if (row.has("ondemand_remaining_seconds")) user.put("ondemand_seconds", row.getLong("ondemand_remaining_seconds"));
    }

    private JSONObject allocate(JSONObject user, String cloudMode) throws Exception {
        boolean onDemand = !packageActive(user);
        if (onDemand && user.optLong("ondemand_seconds") <= 0) {
            throw new Reply(403, "message", "套餐已用完，请先激活卡密");
        }
        release(user);
        String start = now();
        JSONObject row = new JSONObject().put("id", ++lastOrderId).put("order_type", onDemand ? "ondemand" : "package")
                .put("status", "active").put("start_time", start);
        prepend(user, "orders", row);
        openOrders.put(user.getString("uuid"), row);
        JSONObject order = new JSONObject()
                .put("order_type", row.get("order_type"))
                .put("order_start_time", start)
                .put("allocated_at", start)
                .put("service_status", "running")
                .put("cloud_endpoint", cloudMode)
                .put("ip", "127.0.0.1")
                .put("port", voiceSocket.getLocalPort())
                .put("uuid", UUID.randomUUID().toString());
        currentOrders.put(user.getString("uuid"), order);
        return order;
    }

    private JSONObject activateCard(JSONObject user, String code) throws Exception {
        JSONObject card = cardCodes.get(code);
        if (card == null) throw new Reply(404, "detail", "卡密无效或不存在");
        if (card.optBoolean("used")) throw new Reply(409, "detail", "卡密已被使用");
        card.put("used", true);
        user.put("ondemand_seconds", user.optLong("ondemand_seconds") + card.optLong("ondemand_seconds"));
        if (card.has("package_seconds")) {
            OffsetDateTime from = packageActive(user) ? OffsetDateTime.parse(user.getString("expires_at")) : OffsetDateTime.parse(now());
            user.put("expires_at", DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(from.plusSeconds(card.optLong("package_seconds"))));
        }
        prepend(user, "cards", new JSONObject().put("card_uuid", code).put("card_type", card.optString("type"))
                .put("package_type", card.optString("package_type", card.optString("type"))).put("activated_at", now())
                .put("package_seconds", card.optLong("package_seconds", card.optLong("ondemand_seconds"))));
        return new JSONObject().put("type", card.optString("type"))
                .put("user_balance", new JSONObject().put("expires_at", user.opt("expires_at")).put("ondemand_seconds", user.optLong("ondemand_seconds")));
    }

    private JSONObject settings(String uuid) {
        return settings.computeIfAbsent(uuid, key -> copy(defaultSettings));
    }

    private JSONObject effects(String uuid) {
        return effects.computeIfAbsent(uuid, key -> copy(defaultEffects));
    }

    private static JSONObject copy(JSONObject source) {
        try {
            return new JSONObject(source.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The effect switches, EQ sides, presets and their band frequencies. */
    private Object effectsApi(JSONObject fx, String method, String sub, String body) throws Exception {
        JSONObject dsp = fx.getJSONObject("dsp");
        JSONObject presets = fx.getJSONObject("presets");
        switch (method + " " + sub) {
            case "GET api/dsp":
                return new JSONObject().put("dsp", dsp);
            case "POST api/dsp": {
                JSONObject change = new JSONObject(body);
                for (Iterator<String> keys = change.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!dsp.has(key)) throw new Reply(400, "error", "不支持的音效选项：" + key);
                    dsp.put(key, change.get(key));
                }
                return new JSONObject().put("dsp", dsp);
            }
            case "GET api/eq/presets":
                return presetsReply(fx);
            case "POST api/eq/preset": {
                JSONObject change = new JSONObject(body);
                JSONObject input = fx.getJSONObject("input");
                if (change.has("name")) {
                    JSONArray gains = presets.optJSONArray(change.getString("name"));
                    if (gains == null) throw new Reply(404, "detail", "预设不存在");
                    input.put("gains", new JSONArray(gains.toString()));
                    fx.put("preset", change.getString("name"));
                }
                if (change.has("gains")) input.put("gains", checkedGains(fx, change.getJSONArray("gains")));
                input.put("enabled", change.optBoolean("enabled", input.optBoolean("enabled")));
                dsp.put("eq", input.optBoolean("enabled"));
                fx.put("revision", fx.optLong("revision") + 1);
                return presetsReply(fx);
            }
            case "GET api/eq/state":
                return stateReply(fx);
            case "PUT api/eq/state": {
                JSONObject change = new JSONObject(body);
                for (String side : new String[]{"input", "output"}) {
                    JSONObject next = change.getJSONObject(side);
                    fx.put(side, new JSONObject().put("enabled", next.getBoolean("enabled"))
                            .put("gains", checkedGains(fx, next.getJSONArray("gains"))));
                }
                dsp.put("eq", fx.getJSONObject("input").optBoolean("enabled"));
                fx.put("revision", fx.optLong("revision") + 1);
                return stateReply(fx);
            }
            default:
                throw new Reply(404, "detail", "接口不存在");
        }
    }

    private static JSONArray checkedGains(JSONObject fx, JSONArray gains) throws Exception {
        if (gains.length() != fx.getJSONArray("freqs").length()) throw new Reply(400, "error", "频段数量不符");
        for (int i = 0; i < gains.length(); i++) {
            double gain = gains.getDouble(i);
            if (gain < -12 || gain > 12) throw new Reply(400, "error", "增益超出范围");
        }
        return gains;
    }

    private static JSONObject presetsReply(JSONObject fx) throws JSONException {
        JSONObject input = fx.getJSONObject("input");
        JSONArray names = new JSONArray();
        for (Iterator<String> keys = fx.getJSONObject("presets").keys(); keys.hasNext(); ) names.put(keys.next());
        return new JSONObject().put("eq_on", input.optBoolean("enabled")).put("gains", input.get("gains"))
                .put("freqs", fx.get("freqs")).put("preset", fx.optString("preset")).put("available", names)
                .put("presets", fx.get("presets"));
    }

    private static JSONObject stateReply(JSONObject fx) throws JSONException {
        return new JSONObject().put("revision", fx.optLong("revision"))
                .put("config", new JSONObject().put("input", fx.get("input")).put("output", fx.get("output")))
                .put("freqs", fx.get("freqs")).put("presets", fx.get("presets"));
    }

    private Object voiceChanger(HttpExchange exchange, JSONObject user, String method, String path, String body) throws Exception {
        String uuid = user.getString("uuid");
        String agent = user.isNull("parent_uuid") ? uuid : user.optString("parent_uuid");
        if (!uuid.equals(exchange.getRequestHeaders().getFirst("X-Userid"))
                || !agent.equals(exchange.getRequestHeaders().getFirst("X-Agentid"))) {
            throw new Reply(403, "error", "缺少或不匹配的用户身份");
        }
        JSONObject order = currentOrders.get(uuid);
        if (order == null) throw new Reply(404, "detail", "voice changer is empty (404)");
        JSONObject mine = settings(uuid);
        String sub = path.substring("/audio/proxy/voice-changer/".length());
        if ("GET".equals(method) && "info".equals(sub)) {
            return new JSONObject(mine.toString()).put("modelSlots", models);
        }
        if ("POST".equals(method) && "update_settings".equals(sub)) {
            Map<String, String> form = new HashMap<>();
            for (String pair : body.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2) form.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
            }
            String key = form.getOrDefault("key", "");
            String value = form.getOrDefault("val", "");
            if ("modelSlotIndex".equals(key)) mine.put(key, Long.parseLong(value));
            else if ("tran".equals(key)) mine.put(key, Integer.parseInt(value));
            else if ("formant".equals(key) && Math.abs(Double.parseDouble(value)) <= 2) mine.put(key, Double.parseDouble(value));
            else if ("passThrough".equals(key)) mine.put(key, Boolean.parseBoolean(value));
            else throw new Reply(400, "error", "不支持的参数：" + key);
            return new JSONObject(mine.toString()).put("modelSlots", models);
        }
        if (sub.startsWith("api/")) return effectsApi(effects(uuid), method, sub, body);
        if ("GET".equals(method) && "udp/network_metrics".equals(sub)) {
            return voiceNode.metrics();
        }
        String[] parts = sub.split("/");
        if ("GET".equals(method) && parts.length == 3) {
            for (int i = 0; i < models.length(); i++) {
                JSONObject model = models.getJSONObject(i);
                if (String.valueOf(model.optInt("slotIndex")).equals(parts[1]) && !model.optString("iconFile").isEmpty()
                        && model.optString("iconFile").equals(URLDecoder.decode(parts[2], "UTF-8"))) {
                    return cover(model.optString("color", "#808080"));
                }
            }
        }
        throw new Reply(404, "detail", "接口不存在");
    }

    /** A cover is a small solid image in the model's colour. */
    private static byte[] cover(String color) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(color).getRGB();
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
