/*
 * Stand-in for the workbook API server and the promo server that the app talks to (the contract is
 * in shared/server.md). It is a small local HTTP server on 127.0.0.1 that keeps its state in
 * memory, loaded from a seed data file (seed.json beside this file): accounts with passwords and
 * reviewer rights, topics, store workbooks with their languages and topics, workgroups and the
 * promo banners. It answers the API posts (logins, removeUserApi, getStoreWorkbooks, getWorkgroup,
 * deleteWorkbook, setWorkbookDownload, updateWorkbookStatus, uploadWorkbook), stores and lists
 * uploads, and serves the workbook files (icon, thumbnails, zip) with Last-Modified and Range.
 * Every login is answered in full, whatever If-Modified-Since says.
 */
package workbookserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WorkbookStandInServer {

    public static final String API_PATH = "/api/v1/";
    public static final String FILES_PATH = "/files/";
    public static final String PROMO_PATH = "/promo/";
    public static final String PROMO_DATA = "promo.json";

    private static final int ERROR_GENERIC = 1001;
    private static final int ERROR_AUTH_FAILED = 1002;
    private static final int ERROR_MALFORMED_REQ = 1005;
    private static final int ERROR_LOGIN_DENIED = 1006;
    private static final double PROTOCOL_VERSION = 2.2;

    private static final class Account {
        int userId;
        String username;
        String password;
        int reviewer;
        int maxUploadFile;
        final Set<String> installed = new HashSet<>();
    }

    private static final class Workbook {
        JSONObject meta;
        boolean store;
        boolean pendingReview;
        boolean deleted;
        long modified;
        final List<String> fileNames = new ArrayList<>();
    }

    private static final class StoredFile {
        final byte[] data;
        final long lastModified;

        StoredFile(byte[] data, long lastModified) {
            this.data = data;
            this.lastModified = lastModified;
        }
    }

    private final Object lock = new Object();
    private final HttpServer server;
    private final String seedText;
    private String apiPassword;
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final List<JSONObject> topics = new ArrayList<>();
    private final Map<String, Workbook> workbooks = new LinkedHashMap<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    private JSONArray promo;
    private int nextWorkbookId;

    private WorkbookStandInServer(String seedText) throws IOException, JSONException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.seedText = seedText;
        load(new JSONObject(seedText));

        server.createContext(API_PATH, this::handleApi);
        server.createContext(FILES_PATH, exchange -> serveFile(exchange, exchange.getRequestURI().getPath().substring(FILES_PATH.length())));
        server.createContext(PROMO_PATH, this::handlePromo);
    }

    /**
     * Puts the state back to what the seed gives: what earlier clients uploaded, deleted or
     * installed is forgotten.
     */
    public void reset() throws IOException, JSONException {
        synchronized (lock) {
            load(new JSONObject(seedText));
        }
    }

    private void load(JSONObject seed) throws IOException, JSONException {
        accounts.clear();
        topics.clear();
        workbooks.clear();
        files.clear();
        nextWorkbookId = 5001;
        apiPassword = seed.getString("api_password");
        long now = secondsOf(System.currentTimeMillis());

        JSONArray seedAccounts = seed.getJSONArray("accounts");
        for (int i = 0; i < seedAccounts.length(); i++) {
            JSONObject a = seedAccounts.getJSONObject(i);
            Account account = new Account();
            account.userId = a.getInt("user_id");
            account.username = a.getString("username");
            account.password = a.getString("password");
            account.reviewer = a.optInt("reviewer", 0);
            account.maxUploadFile = a.optInt("max_upload_file", 5);
            JSONArray installed = a.optJSONArray("installed");
            for (int j = 0; installed != null && j < installed.length(); j++) {
                account.installed.add(installed.getString(j));
            }
            accounts.put(account.userId, account);
        }

        JSONArray seedTopics = seed.getJSONArray("topics");
        for (int i = 0; i < seedTopics.length(); i++) {
            JSONObject t = seedTopics.getJSONObject(i);
            String icon = "topic_" + t.getInt("id") + ".png";
            String navIcon = "topic_" + t.getInt("id") + "_nav.png";
            files.put(icon, new StoredFile(solidPng(24, 24, t.optString("color", "#607D8B")), now));
            files.put(navIcon, new StoredFile(solidPng(24, 24, t.optString("color", "#607D8B")), now));
            topics.add(new JSONObject()
                    .put("id", t.getInt("id"))
                    .put("title", t.getString("title"))
                    .put("icon", fileLink(icon))
                    .put("nav_icon", fileLink(navIcon)));
        }

        JSONArray seedWorkbooks = seed.getJSONArray("workbooks");
        for (int i = 0; i < seedWorkbooks.length(); i++) {
            JSONObject w = seedWorkbooks.getJSONObject(i);
            Workbook workbook = new Workbook();
            workbook.store = w.optBoolean("store", true);
            workbook.pendingReview = w.optBoolean("pending_review", false);
            workbook.modified = now;
            JSONObject meta = new JSONObject(w.toString());
            for (String key : new String[]{"store", "pending_review", "color", "thumbs", "book_text"}) {
                meta.remove(key);
            }
            workbook.meta = meta;
            String id = meta.getString("id");
            String color = w.optString("color", "#3F51B5");
            putFile(workbook, "icon", id + "_icon.png", solidPng(48, 48, color), now);
            for (int t = 1; t <= w.optInt("thumbs", 1); t++) {
                putFile(workbook, "thumb" + t, id + "_thumb" + t + ".png", solidPng(64, 40, color), now);
            }
            byte[] zip = workbookZip(meta.optString("name", id), w.optString("book_text", meta.optString("description", "")));
            putFile(workbook, "resources", id + "_resources.zip", zip, now);
            meta.put("resources_size", zip.length);
            workbooks.put(id, workbook);
        }
        promo = seed.optJSONArray("promo") == null ? new JSONArray() : seed.getJSONArray("promo");
        for (int i = 0; i < promo.length(); i++) {
            JSONObject p = promo.getJSONObject(i);
            files.put(PROMO_PATH + p.getString("imageName"), new StoredFile(solidPng(120, 40, p.optString("color", "#FF9800")), now));
            p.remove("color");
        }
    }

    /**
     * Starts a server on a free loopback port with the state given by the seed.
     */
    public static WorkbookStandInServer start(InputStream seed) throws IOException, JSONException {
        WorkbookStandInServer s = new WorkbookStandInServer(new String(readAll(seed), StandardCharsets.UTF_8));
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public String hostUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /**
     * The API base, ending with a slash as the app's server setting must.
     */
    public String baseUrl() {
        return hostUrl() + API_PATH;
    }

    public String promoUrl() {
        return hostUrl() + PROMO_PATH + PROMO_DATA;
    }

    public String promoImageBaseUrl() {
        return hostUrl() + PROMO_PATH;
    }

    /**
     * Runs the server from a seed file until the process ends: java ... WorkbookStandInServer seed.json
     */
    public static void main(String[] args) throws Exception {
        WorkbookStandInServer s = start(Files.newInputStream(Paths.get(args.length > 0 ? args[0] : "stubs/workbookserver/seed.json")));
        System.out.println("workbook server: " + s.baseUrl());
        System.out.println("promo data: " + s.promoUrl());
    }

    // ---------------------------------------------------------------- API

    private void handleApi(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", new byte[0], 0);
                return;
            }
            String endpoint = exchange.getRequestURI().getPath().substring(API_PATH.length());
            byte[] body = readAll(exchange.getRequestBody());
            JSONObject answer;
            synchronized (lock) {
                switch (endpoint) {
                    case "logins.json":
                        answer = login(form(body));
                        break;
                    case "removeUserApi.json":
                        answer = removeUser(form(body));
                        break;
                    case "getStoreWorkbooks.json":
                        answer = storeWorkbooks(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                        break;
                    case "getWorkgroup.json":
                        answer = workgroup(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                        break;
                    case "deleteWorkbook.json":
                        answer = deleteWorkbook(form(body));
                        break;
                    case "setWorkbookDownload.json":
                        answer = setWorkbookDownload(form(body));
                        break;
                    case "updateWorkbookStatus.json":
                        answer = updateStatus(form(body));
                        break;
                    case "uploadWorkbook.json":
                        answer = upload(exchange, body);
                        break;
                    default:
                        send(exchange, 404, "text/plain", new byte[0], 0);
                        return;
                }
            }
            long lastModified = answer.has("_last_modified") ? (long) answer.remove("_last_modified") : 0;
            send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8), lastModified);
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", new byte[0], 0);
        }
    }

    private JSONObject login(Map<String, List<String>> form) throws JSONException {
        Account account = accountByName(first(form, "username"));
        JSONObject user = new JSONObject().put("user_id", 0).put("reviewer", 0).put("max_upload_file", 0);
        double protocol = parseDouble(first(form, "protocol_version"));
        if (protocol > PROTOCOL_VERSION) {
            return envelope(0, ERROR_LOGIN_DENIED, "This app version is not supported", new JSONObject().put("user", user));
        }
        if (account == null || !account.password.equals(first(form, "password"))) {
            return envelope(0, ERROR_AUTH_FAILED, "Wrong user name or password", new JSONObject().put("user", user));
        }
        user.put("user_id", account.userId).put("reviewer", account.reviewer).put("max_upload_file", account.maxUploadFile);

        long lastModified = 0;
        JSONArray topicsAnswer = new JSONArray();
        for (JSONObject topic : topics) {
            String topicId = String.valueOf(topic.getInt("id"));
            JSONArray live = new JSONArray();
            JSONArray gone = new JSONArray();
            for (Workbook w : workbooks.values()) {
                if (!topicId.equals(w.meta.optString("category_code"))) {
                    continue;
                }
                boolean own = w.meta.optInt("author_id", -1) == account.userId;
                boolean installed = account.installed.contains(w.meta.getString("id"));
                boolean toReview = account.reviewer == 1 && w.pendingReview && !own;
                if (w.deleted) {
                    if (own || installed) {
                        // Deleted entries go after the live ones of their topic.
                        gone.put(new JSONObject().put("id", w.meta.getString("id")).put("activity_type", 1)
                                .put("version", w.meta.optString("version", "1.0")).put("deleted", true));
                        lastModified = Math.max(lastModified, w.modified);
                    }
                    continue;
                }
                if (own || installed || toReview) {
                    JSONObject p = packageJson(w);
                    p.put("activity_type", 1);
                    p.put("for_review", toReview ? 1 : 0);
                    p.put("status", w.pendingReview ? 0 : 1);
                    live.put(p);
                    lastModified = Math.max(lastModified, w.modified);
                }
            }
            for (int i = 0; i < gone.length(); i++) {
                live.put(gone.get(i));
            }
            topicsAnswer.put(new JSONObject(topic.toString()).put("activities", live));
        }
        JSONObject answer = envelope(1, 0, "", new JSONObject().put("user", user).put("topics", topicsAnswer));
        answer.put("_last_modified", lastModified);
        return answer;
    }

    private JSONObject removeUser(Map<String, List<String>> form) throws JSONException {
        int id = (int) parseDouble(first(form, "id"));
        if (accounts.remove(id) == null) {
            return envelope(0, ERROR_GENERIC, "No such user", "");
        }
        return envelope(1, 0, "", String.valueOf(id));
    }

    private JSONObject storeWorkbooks(JSONObject request) throws JSONException {
        Set<String> languages = filterSet(request.optJSONArray("language_filter"));
        Set<String> topicIds = filterSet(request.optJSONArray("topic_filter"));
        long from = parseGmt(request.optString("from_date", ""));
        int start = (int) parseDouble(request.optString("start_index", "0"));
        int end = (int) parseDouble(request.optString("end_index", "1000"));

        List<JSONObject> listed = new ArrayList<>();
        for (Workbook w : workbooks.values()) {
            if (!w.store || w.pendingReview || w.modified <= from) {
                continue;
            }
            if (!languages.isEmpty() && !languages.contains(w.meta.optString("language_code", "en"))) {
                continue;
            }
            if (!topicIds.isEmpty() && !topicIds.contains(w.meta.optString("category_code"))) {
                continue;
            }
            listed.add(w.deleted ? new JSONObject().put("id", w.meta.getString("id")).put("deleted", true) : packageJson(w));
        }
        JSONObject data = new JSONObject();
        for (int i = Math.max(start, 0); i < Math.min(end, listed.size()); i++) {
            data.put(String.valueOf(i - start), listed.get(i));
        }
        return envelope(1, 0, "", data);
    }

    private JSONObject workgroup(JSONObject request) throws JSONException {
        String workgroupId = request.optString("workgroup_id", "");
        long from = parseGmt(request.optString("from_date", ""));
        JSONObject data = new JSONObject();
        int n = 0;
        for (Workbook w : workbooks.values()) {
            if (workgroupId.isEmpty() || !workgroupId.equals(w.meta.optString("workgroup_id")) || w.modified <= from || w.pendingReview) {
                continue;
            }
            JSONObject p = packageJson(w);
            JSONObject entry = new JSONObject();
            for (String key : new String[]{"name", "id", "description", "icon", "language_code", "author", "version",
                    "thumb1", "thumb2", "thumb3", "resources", "source_id", "am_package_version"}) {
                entry.put(key, p.optString(key, ""));
            }
            entry.put("category", p.optString("category_code"));
            entry.put("accessories", "");
            entry.put("author_id", p.optInt("author_id", 0));
            entry.put("resources_size", p.optInt("resources_size", 0));
            entry.put("deleted", w.deleted);
            entry.put("workbook_measurements", p.optJSONArray("workbook_measurements") == null ? new JSONArray() : p.getJSONArray("workbook_measurements"));
            entry.put("sensors", p.optJSONArray("sensors") == null ? new JSONArray() : p.getJSONArray("sensors"));
            JSONArray grades = new JSONArray();
            JSONArray g = p.optJSONArray("grade_levels");
            for (int i = 0; g != null && i < g.length(); i++) {
                grades.put(g.getString(i));
            }
            entry.put("grade_level", grades);
            data.put(String.valueOf(n++), entry);
        }
        return envelope(1, 0, "", data);
    }

    private JSONObject deleteWorkbook(Map<String, List<String>> form) throws JSONException {
        Workbook w = workbooks.get(first(form, "workbook_id"));
        Account account = accounts.get((int) parseDouble(first(form, "user_id")));
        if (w == null || account == null || w.deleted) {
            return envelope(0, ERROR_MALFORMED_REQ, "No such workbook", new JSONObject());
        }
        String id = w.meta.getString("id");
        if ("true".equals(first(form, "store_delete"))) {
            if (w.meta.optInt("author_id", -1) != account.userId) {
                return envelope(0, ERROR_AUTH_FAILED, "Only the author can delete a workbook", new JSONObject());
            }
            w.deleted = true;
            for (String name : w.fileNames) {
                files.remove(name);
            }
        } else {
            account.installed.remove(id);
        }
        w.modified = secondsOf(System.currentTimeMillis());
        return envelope(1, 0, "", new JSONObject().put("workbook_id", id));
    }

    private JSONObject setWorkbookDownload(Map<String, List<String>> form) throws JSONException {
        Workbook w = workbooks.get(first(form, "workbook_id"));
        Account account = accounts.get((int) parseDouble(first(form, "user_id")));
        if (w == null || account == null || w.deleted) {
            return envelope(0, ERROR_MALFORMED_REQ, "No such workbook", new JSONObject());
        }
        account.installed.add(w.meta.getString("id"));
        return envelope(1, 0, "", new JSONObject().put("workbook_id", w.meta.getString("id")));
    }

    private JSONObject updateStatus(Map<String, List<String>> form) throws JSONException {
        Workbook w = workbooks.get(first(form, "workbook_id"));
        if (w == null || w.deleted) {
            return envelope(0, ERROR_MALFORMED_REQ, "No such workbook", new JSONObject());
        }
        String status = first(form, "status");
        w.pendingReview = false;
        w.store = "approved".equalsIgnoreCase(status) || "1".equals(status);
        w.meta.put("review_comment", first(form, "comment"));
        w.modified = secondsOf(System.currentTimeMillis());
        return envelope(1, 0, "", new JSONObject().put("workbook_id", w.meta.getString("id")));
    }

    private JSONObject upload(HttpExchange exchange, byte[] body) throws JSONException {
        JSONObject failed = new JSONObject().put("data", new JSONObject());
        if (!wsseValid(exchange.getRequestHeaders().getFirst("X-WSSE"))) {
            return failed.put("error", "Authentication failed").put("error_code", String.valueOf(ERROR_AUTH_FAILED));
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, List<String>> fields = new HashMap<>();
        Map<String, byte[]> uploaded = new HashMap<>();
        if (contentType == null || !contentType.contains("boundary=")
                || !parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9).trim(), fields, uploaded)) {
            return failed.put("error", "Malformed request").put("error_code", String.valueOf(ERROR_MALFORMED_REQ));
        }
        Account account = accountByName(first(fields, "user_name"));
        if (account == null || account.userId != (int) parseDouble(first(fields, "user_id"))) {
            return failed.put("error", "Unknown user").put("error_code", String.valueOf(ERROR_AUTH_FAILED));
        }
        if (!uploaded.containsKey("datafile") || first(fields, "title").isEmpty()) {
            return failed.put("error", "Workbook file and title are required").put("error_code", String.valueOf(ERROR_MALFORMED_REQ));
        }
        String id = first(fields, "workbook_id");
        Workbook w = workbooks.get(id);
        if (w == null || w.deleted || w.meta.optInt("author_id", -1) != account.userId) {
            id = String.valueOf(nextWorkbookId++);
            w = new Workbook();
            w.meta = new JSONObject().put("id", id);
            workbooks.put(id, w);
        }
        long now = secondsOf(System.currentTimeMillis());
        w.store = false;
        w.pendingReview = true;
        w.modified = now;
        JSONObject meta = w.meta;
        meta.put("name", first(fields, "title"));
        meta.put("description", first(fields, "description"));
        meta.put("author", account.username);
        meta.put("author_id", account.userId);
        meta.put("category_code", first(fields, "topic_id"));
        meta.put("language_code", first(fields, "language_id").isEmpty() ? "en" : first(fields, "language_id"));
        meta.put("workgroup_id", first(fields, "workgroup_id"));
        meta.put("version", first(fields, "version").isEmpty() ? "1.0" : first(fields, "version"));
        meta.put("am_package_version", String.valueOf(PROTOCOL_VERSION));
        meta.put("price", first(fields, "price"));
        JSONArray measurements = new JSONArray();
        for (String m : all(fields, "workbook_measurements[]")) {
            measurements.put(new JSONObject().put("workbook_measurement_id", (int) parseDouble(m)));
        }
        meta.put("workbook_measurements", measurements);
        JSONArray grades = new JSONArray();
        for (String g : all(fields, "grade_levels[]")) {
            grades.put((int) parseDouble(g));
        }
        meta.put("grade_levels", grades);
        for (String name : w.fileNames) {
            files.remove(name);
        }
        w.fileNames.clear();
        meta.remove("thumb2");
        meta.remove("thumb3");
        putFile(w, "resources", id + "_resources.zip", uploaded.get("datafile"), now);
        meta.put("resources_size", uploaded.get("datafile").length);
        if (uploaded.containsKey("workbook_icon")) {
            putFile(w, "icon", id + "_icon.png", uploaded.get("workbook_icon"), now);
        }
        for (int t = 1; t <= 3; t++) {
            if (uploaded.containsKey("workbook_thumb" + t)) {
                putFile(w, "thumb" + t, id + "_thumb" + t + ".png", uploaded.get("workbook_thumb" + t), now);
            }
        }
        return new JSONObject().put("error", "").put("error_code", "").put("data", new JSONObject().put("workbook_id", id));
    }

    /**
     * The header is UsernameToken Username, PasswordDigest, Nonce, Created, with
     * PasswordDigest = base64(hex SHA-1(raw nonce + created + hex MD5(API password))).
     */
    private boolean wsseValid(String header) {
        if (header == null) {
            return false;
        }
        Map<String, String> values = new HashMap<>();
        for (String part : header.replaceFirst("^UsernameToken\\s*", "").split(",")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                values.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim().replaceAll("^\"|\"$", ""));
            }
        }
        try {
            String rawNonce = new String(Base64.getDecoder().decode(values.getOrDefault("Nonce", "")), StandardCharsets.UTF_8);
            String expected = Base64.getEncoder().encodeToString(
                    hex("SHA-1", rawNonce + values.get("Created") + hex("MD5", apiPassword)).getBytes(StandardCharsets.UTF_8));
            return expected.equals(values.get("PasswordDigest"));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- files and promo

    private void handlePromo(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(PROMO_PATH.length());
        if (PROMO_DATA.equals(name)) {
            byte[] json;
            synchronized (lock) {
                json = promo.toString().getBytes(StandardCharsets.UTF_8);
            }
            send(exchange, 200, "application/json", json, 0);
        } else {
            serveFile(exchange, PROMO_PATH + name);
        }
    }

    /**
     * GET of a stored file. "Range: bytes=N-" gets 206 with the rest, or 416 when N is not inside
     * the file.
     */
    private void serveFile(HttpExchange exchange, String name) throws IOException {
        StoredFile file;
        synchronized (lock) {
            file = files.get(name);
        }
        if (file == null || !"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 404, "text/plain", new byte[0], 0);
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            long startAt;
            try {
                startAt = Long.parseLong(bounds[0].trim());
            } catch (NumberFormatException e) {
                startAt = -1;
            }
            if (startAt < 0 || startAt >= file.data.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + file.data.length);
                send(exchange, 416, "application/octet-stream", new byte[0], file.lastModified);
                return;
            }
            byte[] rest = new byte[file.data.length - (int) startAt];
            System.arraycopy(file.data, (int) startAt, rest, 0, rest.length);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + startAt + "-" + (file.data.length - 1) + "/" + file.data.length);
            send(exchange, 206, contentTypeOf(name), rest, file.lastModified);
            return;
        }
        send(exchange, 200, contentTypeOf(name), file.data, file.lastModified);
    }

    private void putFile(Workbook w, String key, String name, byte[] data, long time) throws JSONException {
        files.put(name, new StoredFile(data, time));
        w.fileNames.add(name);
        w.meta.put(key, fileLink(name));
    }

    private String fileLink(String name) {
        return hostUrl() + FILES_PATH + name;
    }

    private JSONObject packageJson(Workbook w) throws JSONException {
        JSONObject p = new JSONObject(w.meta.toString());
        if (!p.has("am_package_version")) {
            p.put("am_package_version", "0.0");
        }
        return p;
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject envelope(int state, int errorCode, String error, Object data) throws JSONException {
        return new JSONObject()
                .put("state", state)
                .put("error_code", errorCode == 0 ? "" : String.valueOf(errorCode))
                .put("error", error)
                .put("data", data);
    }

    private Account accountByName(String username) {
        for (Account a : accounts.values()) {
            if (a.username.equals(username)) {
                return a;
            }
        }
        return null;
    }

    private static Set<String> filterSet(JSONArray values) {
        Set<String> set = new HashSet<>();
        for (int i = 0; values != null && i < values.length(); i++) {
            String v = values.optString(i, "");
            if (!v.isEmpty()) {
                set.add(v);
            }
        }
        return set;
    }

    private static Map<String, List<String>> form(byte[] body) {
        Map<String, List<String>> form = new HashMap<>();
        String text = new String(body, StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.computeIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8), k -> new ArrayList<>())
                    .add(URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String first(Map<String, List<String>> values, String key) {
        List<String> list = values.get(key);
        return list == null || list.isEmpty() ? "" : list.get(0);
    }

    private static List<String> all(Map<String, List<String>> values, String key) {
        List<String> list = values.get(key);
        return list == null ? new ArrayList<>() : list;
    }

    private static boolean parseMultipart(byte[] body, String boundary, Map<String, List<String>> fields, Map<String, byte[]> uploaded) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) {
            return false;
        }
        while (true) {
            int partStart = pos + delimiter.length;
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                return true;
            }
            partStart += 2;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                return false;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headerEnd < 0 || headerEnd > next) {
                return false;
            }
            String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            int dataEnd = next - 2;
            byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
            System.arraycopy(body, dataStart, data, 0, data.length);
            String name = headerParam(headers, "name");
            if (name != null) {
                if (headerParam(headers, "filename") != null) {
                    uploaded.put(name, data);
                } else {
                    fields.computeIfAbsent(name, k -> new ArrayList<>()).add(new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerParam(String headers, String param) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[;\\s]" + param + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] data, long lastModified) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (lastModified > 0) {
            exchange.getResponseHeaders().set("Last-Modified", httpDate(lastModified));
        }
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream os = exchange.getResponseBody();
            os.write(data);
            os.close();
        }
        exchange.close();
    }

    private static String contentTypeOf(String name) {
        if (name.endsWith(".png")) {
            return "image/png";
        }
        if (name.endsWith(".zip")) {
            return "application/zip";
        }
        return "application/octet-stream";
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = is.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static long secondsOf(long millis) {
        return millis / 1000 * 1000;
    }

    private static String httpDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }

    private static long parseGmt(String date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return f.parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private static double parseDouble(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String hex(String algorithm, String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A workbook package: setup.json (one setup), content.pdf (a one-page book with the title and
     * text).
     */
    private static byte[] workbookZip(String title, String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry("setup.json"));
        zip.write("[{\"view_types\":1,\"sampling_type\":0,\"sampling_rate\":3,\"duration\":60,\"sensors\":[],\"workbookMeasurements\":[],\"videos\":[]}]"
                .getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.putNextEntry(new ZipEntry("content.pdf"));
        zip.write(onePagePdf(title + " - " + text));
        zip.closeEntry();
        zip.close();
        return out.toByteArray();
    }

    private static byte[] onePagePdf(String line) {
        String safe = line.replaceAll("[^A-Za-z0-9 .,:-]", " ");
        String stream = "BT /F1 14 Tf 40 780 Td (" + safe + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * A PNG of one solid colour (#RRGGBB).
     */
    static byte[] solidPng(int width, int height, String color) {
        int rgb = Integer.parseInt(color.substring(1), 16);
        byte[] raw = new byte[height * (1 + width * 3)];
        for (int y = 0; y < height; y++) {
            int row = y * (1 + width * 3);
            for (int x = 0; x < width; x++) {
                raw[row + 1 + x * 3] = (byte) (rgb >> 16);
                raw[row + 2 + x * 3] = (byte) (rgb >> 8);
                raw[row + 3 + x * 3] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        byte[] header = new byte[13];
        putInt(header, 0, width);
        putInt(header, 4, height);
        header[8] = 8;
        header[9] = 2;
        chunk(png, "IHDR", header);
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] length = new byte[4];
        putInt(length, 0, data.length);
        out.write(length, 0, 4);
        byte[] typeBytes = type.getBytes(StandardCharsets.ISO_8859_1);
        out.write(typeBytes, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        byte[] crcBytes = new byte[4];
        putInt(crcBytes, 0, (int) crc.getValue());
        out.write(crcBytes, 0, 4);
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 24);
        b[at + 1] = (byte) (v >> 16);
        b[at + 2] = (byte) (v >> 8);
        b[at + 3] = (byte) v;
    }
}
