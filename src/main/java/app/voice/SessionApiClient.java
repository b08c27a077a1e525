/*
 * Talks to a remote audio service over HttpURLConnection, keeping access and refresh tokens in
 * private SharedPreferences and a cached user identity in memory. Most JSON calls go through
 * callApi. It loads the identity first for voice-changer proxy paths, sends the request through
 * doRequest, and on a 401 swaps the refresh token for a new access token and retries once.
 * doRequest parses the body with parseBody and turns non-2xx replies into HttpStatusException
 * carrying errorMessage's text. login must run first to store tokens, while logout and a rejected
 * refresh clear all stored state. downloadBytes and fetchNetworkMetrics use their own shorter
 * timeouts and return null on non-2xx replies.
 */
package app.voice;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SessionApiClient {
    private static final String API_BASE_URL = "https://203.0.113.10";
    private static final String PREFS_NAME = "session_miyin_8.141.9.1";
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 45_000;
    /**
     * Sixty seconds; refreshIfStale re-checks the session at most once in this window.
     */
    private static final long IDENTITY_REFRESH_INTERVAL_NANOS = 60_000_000_000L;
    private static final int METRICS_CONNECT_TIMEOUT_MS = 2_500;
    private static final int METRICS_READ_TIMEOUT_MS = 2_500;
    private static final int MAX_METRICS_RESPONSE_BYTES = 64 * 1024;
    /**
     * Caps every doRequest body at 4 MiB, whether the reply succeeded or not, before an
     * IOException is thrown.
     */
    private static final int MAX_ERROR_RESPONSE_BYTES = 4 * 1024 * 1024;
    private static final int MAX_BINARY_RESPONSE_BYTES = 2 * 1024 * 1024;

    public final SharedPreferences prefs;
    /**
     * Volatile so that downloadBytes and fetchNetworkMetrics, which are not synchronized, read the
     * latest value; null means loadCurrentUser must run before the next proxy call.
     */
    public volatile UserIdentity identity;
    /**
     * Zero means no identity check has run yet; it is written only inside the synchronized
     * refreshIfStale.
     */
    public long lastRefreshNanos;

    public SessionApiClient(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean hasRefreshToken() {
        // A missing key and an empty value both count as having no refresh token.
        return !prefs.getString("refresh", "").isEmpty();
    }

    public synchronized JSONObject login(String email, String password) throws Exception {
        JSONObject payload = new JSONObject().put("email", email).put("password", password);
        // Sent with an empty access token, so no Authorization header goes out; a non-2xx reply
        // throws before any token is saved.
        JSONObject data = doRequest(
                "/audio/auth/login/",
                "POST",
                payload.toString(),
                "application/json",
                ""
        );
        saveTokens(data.getJSONObject("tokens"));
        // Drops the previous account's identity; when the reply already contains a user object,
        // the identity stays null until a proxy call reloads it.
        identity = null;
        JSONObject user = data.optJSONObject("user");
        return user != null ? user : loadCurrentUser();
    }

    public synchronized void logout() throws Exception {
        try {
            // The finally block clears local state even when this call fails, and the exception
            // still propagates.
            callApi("/audio/auth/logout/", "POST", "{}", "application/json");
        } finally {
            identity = null;
            prefs.edit().clear().apply();
        }
    }

    public synchronized JSONObject loadCurrentUser() throws Exception {
        JSONObject user = callApi("/audio/auth/me/", "GET", null, null);
        // UUID.fromString rejects a malformed value with IllegalArgumentException and normalizes
        // the text before it is used in headers.
        String userId = UUID.fromString(user.getString("uuid")).toString();
        String parentUuid = user.isNull("parent_uuid") ? "" : user.optString("parent_uuid", "");
        // A null or blank parent_uuid makes the user its own agent, so userId equals agentId.
        String agentId = parentUuid.trim().isEmpty() ? userId : UUID.fromString(parentUuid).toString();
        identity = new UserIdentity(userId, agentId);
        return user;
    }

    public JSONObject getVoiceChangerInfo() throws Exception {
        return callApi("/audio/proxy/voice-changer/info", "GET", null, null);
    }

    public JSONObject getCurrentOrder() throws Exception {
        return callApi("/audio/orders/current/", "GET", null, null);
    }

    /** 下载二进制内容；非2xx、JSON响应或超过大小上限时返回null。 */
    public byte[] downloadBytes(String path) throws IOException {
        // Unlike callApi, a 401 here triggers no refresh and simply returns null.
        String access = prefs.getString("access", "");
        HttpURLConnection connection = openConnection(path);
        connection.setConnectTimeout(6_000);
        connection.setReadTimeout(8_000);
        connection.setRequestMethod("GET");
        if (!access.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + access);
        }
        UserIdentity currentIdentity = identity;
        if (currentIdentity != null) {
            connection.setRequestProperty("X-Userid", currentIdentity.userId);
            connection.setRequestProperty("X-Agentid", currentIdentity.agentId);
        }
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) return null;
            String contentType = connection.getContentType();
            // A JSON body on a 2xx reply is treated as a failure rather than as file content.
            if (contentType != null && contentType.contains("json")) return null;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The check runs before each write, so the buffer never passes 2 MiB; a larger
                    // download yields null, not a truncated array.
                    if (output.size() + read > MAX_BINARY_RESPONSE_BYTES) {
                        return null;
                    }
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** 获取UDP网络指标；失败时返回null。调用方必须在后台线程执行。 */
    public JSONObject fetchNetworkMetrics(boolean allowRefresh) {
        String access = prefs.getString("access", "");
        if (access.isEmpty()) return null;
        HttpURLConnection connection = null;
        try {
            connection = openConnection("/audio/proxy/voice-changer/udp/network_metrics");
            connection.setConnectTimeout(METRICS_CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(METRICS_READ_TIMEOUT_MS);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + access);
            UserIdentity currentIdentity = identity;
            if (currentIdentity != null) {
                connection.setRequestProperty("X-Userid", currentIdentity.userId);
                connection.setRequestProperty("X-Agentid", currentIdentity.agentId);
            }
            int status = connection.getResponseCode();
            // Only the first attempt may refresh, and the recursive call passes false, so there is
            // at most one retry.
            if (status == 401 && allowRefresh) {
                connection.disconnect();
                // Nulled so that the finally block does not disconnect it a second time.
                connection = null;
                // Any exception from refreshIfStale, including a failed identity load, is caught
                // below and turned into null.
                if (refreshIfStale(access)) {
                    return fetchNetworkMetrics(false);
                }
                return null;
            }
            if (status < 200 || status >= 300) return null;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (output.size() + read > MAX_METRICS_RESPONSE_BYTES) {
                        return null;
                    }
                    output.write(buffer, 0, read);
                }
                String text = output.toString(StandardCharsets.UTF_8.name()).trim();
                return text.isEmpty() ? null : new JSONObject(text);
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * 401 只表示 access token 失效，refresh token 仍可能有效。这里用真实身份接口验证会话；
     * 只有 refresh 明确失败时才清除本地登录状态。
     */
    public synchronized boolean refreshIfStale(String failedAccess) throws Exception {
        if (!hasRefreshToken()) return false;
        String currentAccess = prefs.getString("access", "");
        // Another thread has already replaced the failing token, so the caller can retry with the
        // new one.
        if (!failedAccess.equals(currentAccess)) {
            return true;
        }
        long now = System.nanoTime();
        // Within the 60-second window, a repeated 401 returns false without contacting the server.
        if (lastRefreshNanos != 0 && now - lastRefreshNanos < IDENTITY_REFRESH_INTERVAL_NANOS) {
            return false;
        }
        lastRefreshNanos = now;
        // loadCurrentUser goes through callApi, whose own 401 handling performs the actual token
        // refresh and may clear the prefs.
        loadCurrentUser();
        // True only if the stored access token changed during the check.
        return !failedAccess.equals(prefs.getString("access", ""));
    }

    /** 职责：执行带令牌刷新与身份注入的API请求；输入：路径、HTTP方法、请求体、负载类型；输出：解析后的JSON响应对象；异常：令牌失效、接口错误或使用者未登录时抛出；副作用：自动刷新令牌。 */
    public synchronized JSONObject callApi(String path, String method, String payload, String contentType)
            throws Exception {
        // voice-changer 代理请求需要身份头，缺失时先加载。
        if (path.startsWith("/audio/proxy/voice-changer/") && identity == null) {
            // Reenters callApi for /audio/auth/me/, which is not a proxy path, so this branch is
            // not taken again; synchronized locks are reentrant.
            loadCurrentUser();
        }
        try {
            return doRequest(path, method, payload, contentType, prefs.getString("access", ""));
        } catch (HttpStatusException e) {
            // Only a 401 leads on to a refresh; other statuses and non-HTTP IOExceptions propagate
            // unchanged.
            if (e.statusCode != 401) throw e;
        }

        String refresh = prefs.getString("refresh", "");
        if (refresh.isEmpty()) throw new Exception("登录已过期，请重新登录");

        try {
            // Sent without an access token, because the stored one has just been rejected; a
            // network IOException here propagates as it is.
            JSONObject tokenData = doRequest(
                    "/audio/auth/refresh/",
                    "POST",
                    new JSONObject().put("refresh", refresh).toString(),
                    "application/json",
                    ""
            );
            saveTokens(tokenData);
        } catch (HttpStatusException e) {
            // Only a 401 or 403 from the refresh endpoint wipes the stored tokens; other statuses
            // keep them, but this call still fails.
            if (e.statusCode == 401 || e.statusCode == 403) {
                prefs.edit().clear().apply();
            }
            throw new Exception("登录已过期或刷新失败，请重新登录");
        }
        // A single retry with the new token; a second 401 is thrown to the caller, not refreshed
        // again.
        return doRequest(path, method, payload, contentType, prefs.getString("access", ""));
    }

    /** 职责：将访问令牌与刷新令牌写入本地存储；输入：包含access/refresh的JSON；输出：无；异常：access缺失时JSONException向上抛出；副作用：写入SharedPreferences。 */
    public void saveTokens(JSONObject data) throws JSONException {
        // Keeps the stored refresh token when the reply has none, so a refresh reply that carries
        // only access does not erase it. apply updates the in-memory values at once, so callApi's
        // retry reads the new token.
        prefs.edit()
                .putString("access", data.getString("access"))
                .putString("refresh", data.optString("refresh", prefs.getString("refresh", "")))
                .apply();
    }

    // 低三位为模型编号，高位为秒级时间戳。
    public void setModelSlot(int slot) throws Exception {
        // The range keeps the slot to three decimal digits; for example, slot 7 at 1000 seconds
        // encodes as 1000007.
        if (slot < 0 || slot > 999) throw new Exception("模型编号无效");
        long now = System.currentTimeMillis() / 1000;
        updateSetting("modelSlotIndex", Long.toString(now * 1_000L + slot));
    }

    /** 职责：打开到服务端指定路径的HTTP连接；输入：远端API路径；输出：HttpURLConnection；异常：URL解析或连接创建失败时IOException；副作用：创建连接但不建立数据流。 */
    public static HttpURLConnection openConnection(String path) throws IOException {
        // The system property "api.base.url" points the client at another server, such as a local one.
        URL url = new URL(System.getProperty("api.base.url", API_BASE_URL) + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so a 3xx reaches doRequest as its status and is thrown as an
        // error.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty(
                "User-Agent",
                "com.example.app/0.1.30 (Android)"
        );
        return connection;
    }

    public JSONObject doRequest(String path, String method, String payload, String contentType,
                                String accessToken) throws IOException {
        HttpURLConnection connection = openConnection(path);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        if (!accessToken.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        }
        if (path.startsWith("/audio/proxy/voice-changer/")) {
            UserIdentity currentIdentity = identity;
            // Thrown before anything is sent; callApi avoids it by loading the identity first.
            if (currentIdentity == null) {
                throw new IOException("无法获取当前账号的模型身份，请重新登录");
            }
            // voice-changer 代理请求携带身份头。
            connection.setRequestProperty("X-Userid", currentIdentity.userId);
            connection.setRequestProperty("X-Agentid", currentIdentity.agentId);
        }

        try {
            if (payload != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
                // The fixed length is the byte count of the UTF-8 encoding, not the character
                // count.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }

            int status = connection.getResponseCode();
            // Replies of 400 and above are read from the error stream, which may be null when
            // there is no body.
            InputStream inputStream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = "";
            if (inputStream != null) {
                try (InputStream input = inputStream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (output.size() + read > MAX_ERROR_RESPONSE_BYTES) {
                            throw new IOException("服务器响应过大");
                        }
                        output.write(buffer, 0, read);
                    }
                    text = output.toString(StandardCharsets.UTF_8.name());
                }
            }
            JSONObject body;
            try {
                // A body that is not JSON becomes an HttpStatusException with the real status, so
                // a 401 with an HTML body still sets off callApi's refresh.
                body = parseBody(path, text);
            } catch (Exception invalidResponse) {
                throw new HttpStatusException(status, "接口返回格式异常 (HTTP " + status + ")");
            }

            // Checked after parsing, so an error body can supply the message.
            if (status < 200 || status >= 300) {
                throw new HttpStatusException(status, errorMessage(status, body));
            }
            return body;
        } finally {
            connection.disconnect();
        }
    }

    public static JSONObject parseBody(String path, String text) throws JSONException {
        String body = text.trim();
        // An empty or whitespace-only body becomes an empty object, for example on a 204 reply.
        if (body.isEmpty()) return new JSONObject();
        // A top-level array is wrapped only for these two list paths, so an array from my-orders
        // becomes an object under the orders key; any other array makes the JSONObject constructor
        // below throw.
        if (body.startsWith("[")) {
            if (path.startsWith("/audio/orders/my-orders/")) {
                return new JSONObject().put("orders", new JSONArray(body));
            } else if (path.startsWith("/audio/packages/my-activated-cards/")) {
                return new JSONObject().put("cards", new JSONArray(body));
            }
        }
        return new JSONObject(body);
    }

    public static String errorMessage(int status, JSONObject body) {
        if (body != null) {
            // Keys are tried in this order; for example, a detail of Token expired is returned as
            // it is, while a JSON null or the literal text null falls through to the next key.
            for (String key : new String[]{"error", "detail", "message"}) {
                if (!body.has(key) || body.isNull(key)) continue;
                String value = body.optString(key, "").trim();
                if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) {
                    return value;
                }
            }
        }
        return "请求失败 (HTTP " + status + ")";
    }

    /** 取路径最后一段作为目录名；为空或为"."、".."时返回"model_dir"。 */
    public static String safeDirectoryName(String path) {
        // For example, a\b\ becomes a/b/, then a/b, then b; a bare .. or / returns model_dir.
        String name = path.trim().replace('\\', '/');
        while (name.startsWith("/")) {
            name = name.substring(1);
        }
        while (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        int lastSlash = name.lastIndexOf('/');
        if (lastSlash >= 0) {
            name = name.substring(lastSlash + 1);
        }
        if (!name.isEmpty() && !".".equals(name) && !"..".equals(name)) {
            return name;
        }
        return "model_dir";
    }

    public JSONObject updateSetting(String key, String value)
            throws Exception {
        // 只允许客户端设置这几个参数，其余由云端管理。
        if (!"modelSlotIndex".equals(key) && !"tran".equals(key)
                && !"passThrough".equals(key) && !"formant".equals(key)) {
            throw new IllegalArgumentException("该参数由云端管理");
        }
        // Both parts are URL-encoded; for example, key tran with value 1 2 becomes
        // key=tran&val=1+2.
        String form = "key=" + URLEncoder.encode(key, "UTF-8")
                + "&val=" + URLEncoder.encode(value, "UTF-8");
        // Going through callApi loads the identity that this proxy path needs and handles a 401
        // refresh.
        return callApi(
                "/audio/proxy/voice-changer/update_settings",
                "POST",
                form,
                "application/x-www-form-urlencoded; charset=UTF-8"
        );
    }

}
