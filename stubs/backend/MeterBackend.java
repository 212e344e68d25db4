// Stand-in for the meter backend, the server that signs panelists in and commands meters. It is
// not rebuilt: this small HTTP server on 127.0.0.1 answers the requests the app sends, in the
// shapes the app reads, computed from each request (the ids it was sent, the tokens it issued, the
// commands queued for a device). Start: see README ("Meter backend stand-in").
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeterBackend {
    public static final int DEFAULT_PORT = 8380;
    private static final long TOKEN_LIFETIME_MS = 3600000L;
    private static final int CERTIFICATE_LIFETIME_DAYS = 90;
    private static final int CERTIFICATE_RENEWAL_WINDOW_DAYS = 6;
    // Where the gateways' MQTT broker listens (a local broker's default port).
    private static final String BROKER_HOST = "127.0.0.1";
    private static final int BROKER_PORT = 1883;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, JSONObject> pendingCommands = new HashMap<>();
    private final Map<String, Integer> nextStatus = new HashMap<>();
    private final List<JSONObject> commandPosts = new ArrayList<>();
    private final List<JSONObject> heartbeats = new ArrayList<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, JSONArray> surveys = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> devices = new HashMap<>();
    private final Map<String, String> networkKeys = new HashMap<>();
    private final Map<String, JSONArray> meters = new HashMap<>();

    public MeterBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static void main(String[] args) throws IOException {
        MeterBackend backend = new MeterBackend(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        backend.start();
        System.out.println("meter backend stand-in at " + backend.url());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Base URL, e.g. http://127.0.0.1:8380 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Queues a server command (as the TDCP command object holds it) for the device's next fetch. */
    public synchronized void queueCommand(String mobileId, String name, JSONObject command) throws JSONException {
        JSONObject commands = pendingCommands.get(mobileId);
        if (commands == null) {
            commands = new JSONObject();
            pendingCommands.put(mobileId, commands);
        }
        commands.put(name, command);
    }

    /** Opens a survey to the panelist: it is listed in the panelist's survey details from now on. */
    public synchronized void addSurvey(String panelistId, String name, String link) throws JSONException {
        JSONArray list = surveys.get(panelistId);
        if (list == null) {
            list = new JSONArray();
            surveys.put(panelistId, list);
        }
        list.put(new JSONObject().put("name", name).put("url", link));
    }

    /**
     * Pairs a meter with the gateway on the device of this mobile id: it is in that gateway's
     * device list from now on, at the next mesh address (the gateway's is 1) with a new device key.
     */
    public synchronized void addMeter(String mobileId, String meterId) throws JSONException {
        JSONArray list = meters.computeIfAbsent(mobileId, k -> new JSONArray());
        list.put(new JSONObject()
                .put("deviceId", meterId)
                .put("deviceAddress", list.length() + 2)
                .put("deviceKey", hex(16))
                .put("deviceKeyTime", System.currentTimeMillis() / 1000));
    }

    /** The next request to the path is answered with this status alone, as a failing server does. */
    public synchronized void failNext(String path, int status) {
        nextStatus.put(path, status);
    }

    /** The "cmd" objects of the command results and acks posted so far. */
    public synchronized List<JSONObject> commandPosts() {
        return new ArrayList<>(commandPosts);
    }

    public synchronized List<JSONObject> heartbeats() {
        return new ArrayList<>(heartbeats);
    }

    public synchronized Map<String, byte[]> uploads() {
        return Collections.unmodifiableMap(new HashMap<>(uploads));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            // a body declared gzip is read as gzip, as a server that honours Content-Encoding does
            byte[] body = readAll("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody());
            Integer failure;
            synchronized (this) {
                failure = nextStatus.remove(path);
            }
            if (failure != null) {
                send(exchange, failure, null);
            } else if (path.equals("/tokens")) {
                sendTokens(exchange);
            } else if (path.equals("/tokens/renew")) {
                if (revoke(exchange.getRequestHeaders().getFirst("x-odm-authorization-token"))) {
                    sendTokens(exchange);
                } else {
                    send(exchange, 401, null);
                }
            } else if (path.equals("/init")) {
                init(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } else if (path.equals("/upgrade")) {
                upgrade(exchange);
            } else if (path.equals("/country-iso")) {
                send(exchange, 200, country(exchange));
            } else if (path.startsWith("/eula/") || path.startsWith("/page/")) {
                String name = path.substring(path.lastIndexOf('/') + 1);
                send(exchange, 200, "<html><head><title>" + name + "</title></head><body><h1>" + path + "</h1></body></html>");
            } else if (path.equals("/emm/surveydetails")) {
                JSONArray list;
                synchronized (this) {
                    list = surveys.get(exchange.getRequestHeaders().getFirst("x-odm-panelist-id"));
                }
                send(exchange, 200, new JSONObject().put("surveys", list != null ? list : new JSONArray()).toString());
            } else if (path.startsWith("/gateway/")) {
                gateway(exchange, path.substring("/gateway/".length()));
            } else if (path.equals("/heartbeat") && method.equals("GET")) {
                send(exchange, 200, null);
            } else if (!isIssued(exchange.getRequestHeaders().getFirst("x-odm-authorization-token"))) {
                send(exchange, 401, null);
            } else if (path.equals("/heartbeat")) {
                synchronized (this) {
                    heartbeats.add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                }
                send(exchange, 200, "{}");
            } else if (path.equals("/tdcp")) {
                tdcp(exchange, method, body);
            } else if (path.equals("/eventlog") || path.equals("/debuglog")) {
                synchronized (this) {
                    uploads.put(exchange.getRequestHeaders().getFirst("filename"), body);
                }
                send(exchange, 200, "{}");
            } else {
                send(exchange, 404, null);
            }
        } catch (JSONException e) {
            send(exchange, 400, e.getMessage());
        }
    }

    /**
     * A sign-in with a user name and a password is accepted, and so is one that sends no password
     * at all: the web app's token sign-in, whose user the page's sign-in already checked (an empty
     * password is refused). The panelist and mobile ids are the
     * ones sent, or are made from the user name and the hardware id (else the user name). The
     * panelist's devices are those that signed in under it; the reply lists them all, or the one
     * device the request names.
     */
    private void init(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        String username = request.optString("username");
        if (username.isEmpty() || (request.has("password") && request.getString("password").isEmpty())) {
            send(exchange, 401, "{\"error\":\"incorrect credentials\"}");
            return;
        }
        String panelistId = request.optString("panelistid", "P" + Integer.toHexString(username.toLowerCase(Locale.ROOT).hashCode()));
        String device = request.optString("hardwareid", request.optString("oldhardwareid", username));
        String mobileId = request.optString("mobileid", "M" + Integer.toHexString(device.hashCode()));
        JSONArray listed = new JSONArray();
        synchronized (this) {
            Map<String, JSONObject> known = devices.computeIfAbsent(panelistId, k -> new LinkedHashMap<>());
            if (!known.containsKey(mobileId)) {
                known.put(mobileId, new JSONObject()
                        .put("name", "Android " + mobileId.substring(Math.max(0, mobileId.length() - 4)))
                        .put("mobileid", mobileId)
                        .put("metered", "true"));
            }
            for (JSONObject item : known.values()) {
                if (!request.has("mobileid") || item == known.get(mobileId)) {
                    listed.put(item);
                }
            }
        }
        JSONObject eula = new JSONObject()
                .put("language", "en")
                .put("default", true)
                .put("link", url() + "/eula/en")
                .put("version", "20140801");
        JSONObject reply = new JSONObject()
                .put("panelistid", panelistId)
                .put("devices", listed)
                .put("eula_links", new JSONArray().put(eula));
        if (!request.optString("locale").isEmpty()) {
            reply.put("countryid", request.getString("locale"));
        }
        exchange.getResponseHeaders().add("x-odm-authorization-token", issue());
        send(exchange, 200, reply.toString());
    }

    /**
     * The gateway on the device of the request's mobile id: its configuration (the broker, the
     * household the device signed in under, a mesh network key that stays the gateway's), a client
     * certificate issued now, or the meters paired with it.
     */
    private void gateway(HttpExchange exchange, String item) throws IOException, JSONException {
        String mobileId = exchange.getRequestHeaders().getFirst("x-odm-mobile-id");
        if (mobileId == null || mobileId.isEmpty()) {
            send(exchange, 400, null);
            return;
        }
        JSONObject reply = new JSONObject().put("gatewayId", "GW-" + mobileId);
        String body;
        synchronized (this) {
            if (item.equals("config")) {
                reply.put("brokerURL", BROKER_HOST).put("brokerPort", BROKER_PORT)
                        .put("networkKey", networkKeys.computeIfAbsent(mobileId, k -> hex(16)));
                for (Map.Entry<String, Map<String, JSONObject>> panelist : devices.entrySet()) {
                    if (panelist.getValue().containsKey(mobileId)) {
                        reply.put("householdId", panelist.getKey());
                    }
                }
                body = reply.toString();
            } else if (item.equals("certificate")) {
                body = reply.put("serialNumber", hex(8))
                        .put("certificate_expiration_date", LocalDate.now().plusDays(CERTIFICATE_LIFETIME_DAYS).toString())
                        .put("certificate_renewal_window", CERTIFICATE_RENEWAL_WINDOW_DAYS).toString();
            } else if (item.equals("devices")) {
                body = meters.getOrDefault(mobileId, new JSONArray()).toString();
            } else {
                body = null;
            }
        }
        send(exchange, body != null ? 200 : 404, body);
    }

    private void upgrade(HttpExchange exchange) throws IOException, JSONException {
        String panelistId = exchange.getRequestHeaders().getFirst("x-odm-panelist_id");
        if (panelistId == null || panelistId.isEmpty()) {
            send(exchange, 400, null);
            return;
        }
        exchange.getResponseHeaders().add("x-odm-authorization-token", issue());
        exchange.getResponseHeaders().add("x-odm-refresher-token", issue());
        send(exchange, 200, new JSONObject().put("param", new JSONObject().put("panelist_id", panelistId)).toString());
    }

    /**
     * GET hands the device its queued commands; POST records a command result or ack and answers
     * how many commands are still queued.
     */
    private void tdcp(HttpExchange exchange, String method, byte[] body) throws IOException, JSONException {
        String mobileId = exchange.getRequestHeaders().getFirst("x-odm-mobile-id");
        JSONObject reply;
        synchronized (this) {
            JSONObject queued = pendingCommands.get(mobileId);
            if (method.equals("GET")) {
                pendingCommands.remove(mobileId);
                reply = queued != null ? queued : new JSONObject();
            } else {
                JSONObject post = new JSONObject(new String(body, StandardCharsets.UTF_8));
                commandPosts.add(post.getJSONObject("tdcp").getJSONObject("cmd"));
                reply = new JSONObject().put("pendingCommands", queued != null ? queued.length() : 0);
            }
        }
        send(exchange, 200, reply.toString());
    }

    /** The country of the caller's language tag, else this machine's. */
    private String country(HttpExchange exchange) {
        String language = exchange.getRequestHeaders().getFirst("Accept-Language");
        String country = language != null ? Locale.forLanguageTag(language.split(",")[0].trim()).getCountry() : "";
        return country.isEmpty() ? Locale.getDefault().getCountry() : country;
    }

    private void sendTokens(HttpExchange exchange) throws IOException, JSONException {
        JSONObject reply = new JSONObject()
                .put("access_token", issue())
                .put("refresh_token", issue())
                .put("expiry", String.valueOf(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
        send(exchange, 200, reply.toString());
    }

    private synchronized String issue() {
        String token = hex(16);
        tokens.add(token);
        return token;
    }

    private String hex(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    private synchronized boolean isIssued(String token) {
        return token != null && tokens.contains(token);
    }

    private synchronized boolean revoke(String token) {
        return token != null && tokens.remove(token);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
