// Stands in for the app's backend API, which can't be had: an in-memory HTTP server seeded from seed.json.
package apistub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's server API (see API.md) over com.sun.net.httpserver, bound to 127.0.0.1. All state is
 * one JSON object (the seed plus what the app sends); {@link #state()} exposes it live to tests.
 * Every /api/ call but api-auth/ needs the company's token; data is scoped by that company.
 */
public class ApiServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter DB_DATE = DateTimeFormatter.ofPattern("yyyy-M-d");
    static final DateTimeFormatter DB_DATETIME = DateTimeFormatter.ofPattern("yyyy-M-d HH:mm:ss");
    static final DateTimeFormatter STORED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static final DateTimeFormatter LOOSE_DATETIME = DateTimeFormatter.ofPattern("yyyy-M-d H:mm[:ss]");

    private final HttpServer http;
    private final ExecutorService executor;
    private final String seedPath;
    private final Applications applications = new Applications(this);
    private final List<JsonObject> requests = new ArrayList<>();
    private JsonObject state;

    private ApiServer(int port, String seedPath) throws IOException {
        this.seedPath = seedPath;
        reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stub");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::exchange);
        http.start();
    }

    public static ApiServer start(int port) {
        return start(port, null);
    }

    /** seedPath null loads the class path resource /seed.json. */
    public static ApiServer start(int port, String seedPath) {
        try {
            return new ApiServer(port, seedPath);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the API stub: " + e, e);
        }
    }

    public static void main(String[] args) {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000, args.length > 1 ? args[1] : null);
        System.out.println(server.baseUrl());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/api/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Reloads the seed and forgets the received requests. */
    public synchronized void reset() {
        try (InputStream in = seedPath != null ? Files.newInputStream(Path.of(seedPath)) : ApiServer.class.getResourceAsStream("/seed.json")) {
            if (in == null) throw new IllegalStateException("seed.json is not on the class path");
            state = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the seed: " + e, e);
        }
        requests.clear();
    }

    /** The live state; synchronize on this server when changing it while the app is running. */
    public synchronized JsonObject state() {
        return state;
    }

    /** Requests received so far, each {method, path (relative to /api/), body}. */
    public synchronized List<JsonObject> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized int requestCount(String path) {
        String p = relative(path);
        return (int) requests.stream().filter(r -> r.get("path").getAsString().equals(p)).count();
    }

    private static String relative(String path) {
        return path.startsWith("/api/") ? path.substring(5) : path.startsWith("/") ? path.substring(1) : path;
    }

    private void exchange(HttpExchange ex) throws IOException {
        int status = 200;
        JsonElement reply;
        try {
            JsonElement body = parseBody(ex.getRequestBody().readAllBytes(), ex.getRequestURI().getRawQuery());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            reply = dispatch(ex.getRequestMethod(), ex.getRequestURI().getPath(), auth, body);
        } catch (ApiError e) {
            status = e.status;
            reply = error(e.title, e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            reply = error("Server Error", String.valueOf(e));
        }
        byte[] out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** UTF-8 if the bytes are valid UTF-8, else ISO-8859-1 (loopj's StringEntity default). */
    private static JsonElement parseBody(byte[] raw, String rawQuery) {
        String text;
        try {
            text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(raw)).toString();
        } catch (CharacterCodingException e) {
            text = new String(raw, StandardCharsets.ISO_8859_1);
        }
        JsonElement body;
        try {
            body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text);
        } catch (JsonParseException e) {
            throw new ApiError(400, "Bad Request", "The request body is not valid JSON.");
        }
        if (rawQuery != null && body.isJsonObject()) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                String key = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
                if (!key.isEmpty() && !body.getAsJsonObject().has(key)) {
                    body.getAsJsonObject().addProperty(key, kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
        }
        return body;
    }

    private synchronized JsonElement dispatch(String method, String path, String auth, JsonElement body) {
        if (path.startsWith("/__admin/")) return admin(method, path.substring(9), body);
        if (!path.startsWith("/api/")) throw new ApiError(404, "Not Found", "No such path: " + path);
        String p = relative(path);
        requests.add(json("method", method, "path", p, "body", body));
        if (p.equals("api-auth/")) return login(object(body));
        JsonObject company = authenticate(auth);
        JsonElement reply = route(p, company, body);
        if (reply == null) reply = applications.route(p, company, body);
        if (reply == null) throw new ApiError(404, "Not Found", "No such API path: " + p);
        return reply;
    }

    private JsonElement admin(String method, String what, JsonElement body) {
        if (what.equals("reset") && method.equals("POST")) {
            reset();
            return json("reset", true);
        }
        if (what.equals("state") && method.equals("GET")) return state;
        if (what.equals("state") && method.equals("POST")) {
            state = object(body);
            return json("replaced", true);
        }
        throw new ApiError(404, "Not Found", "No such admin hook: " + method + " " + what);
    }

    private JsonObject login(JsonObject b) {
        String username = str(b, "username"), password = str(b, "password");
        for (JsonObject c : list("companies")) {
            if (str(c, "email").equalsIgnoreCase(String.valueOf(username)) && str(c, "password").equals(password)) {
                return json("token", str(c, "token"), "company_name", str(c, "name"),
                        "company_id", integer(c, "id"), "emp_id_digits", integer(c, "emp_id_digits"));
            }
        }
        throw new ApiError(400, "Login Failed", "Invalid username or password.");
    }

    private JsonObject authenticate(String header) {
        String token = header == null ? "" : header.trim();
        for (String scheme : new String[]{"Token ", "Bearer "}) {
            if (token.regionMatches(true, 0, scheme, 0, scheme.length())) token = token.substring(scheme.length()).trim();
        }
        for (JsonObject c : list("companies")) {
            if (!token.isEmpty() && token.equals(str(c, "token"))) return c;
        }
        throw new ApiError(401, "Unauthorized", "Invalid or missing authentication token.");
    }

    private JsonElement route(String path, JsonObject c, JsonElement body) {
        int companyId = integer(c, "id");
        JsonObject b = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        switch (path) {
            case "check-login-status/":
                registerDevice(companyId, b);
                return json("blocked", Boolean.TRUE.equals(bool(c, "blocked")));
            case "timekeeper-settings/":
                registerDevice(companyId, b);
                return settings(companyId);
            case "read-employees/": {
                JsonArray records = new JsonArray();
                for (JsonObject e : employees(companyId)) {
                    JsonObject r = json("id", integer(e, "id"), "employeeid2", e.get("employeeid2"), "firstname", str(e, "firstname"),
                            "middlename", str(e, "middlename"), "lastname", str(e, "lastname"));
                    if (str(e, "rfid") != null) r.addProperty("rfid", str(e, "rfid"));
                    records.add(r);
                }
                return json("records", records);
            }
            case "leadman/download-employee-work-schedule/": {
                JsonArray records = new JsonArray();
                for (JsonObject s : list("work_schedules")) {
                    if (employee(companyId, integer(s, "employee")) == null) continue;
                    JsonObject r = json("employee", integer(s, "employee"), "schedule", integer(s, "schedule"));
                    for (int d = 0; d < 7; d++) r.addProperty(String.valueOf(d), s.get(String.valueOf(d)).getAsBoolean());
                    records.add(r);
                }
                return json("records", records);
            }
            case "get-leave-types/": {
                JsonArray records = new JsonArray();
                for (JsonObject t : ofCompany("leave_types", companyId)) {
                    boolean deductible = Boolean.TRUE.equals(bool(t, "is_deductible"));
                    records.add(json("id", integer(t, "id"), "name", str(t, "name"), "is_deductible", deductible,
                            "isDeductible", deductible, "company_id", companyId));
                }
                return json("records", records);
            }
            case "leadman/download-leave-balance/": {
                JsonArray records = new JsonArray();
                for (JsonObject e : employees(companyId)) {
                    JsonArray balances = new JsonArray();
                    for (JsonObject bal : list("leave_balances")) {
                        if (!integer(e, "id").equals(integer(bal, "employee"))) continue;
                        JsonObject type = find("leave_types", integer(bal, "leave_type"));
                        balances.add(json("id", integer(bal, "leave_type"), "total", dbl(bal, "total"), "name", type == null ? "" : str(type, "name")));
                    }
                    if (balances.size() > 0) records.add(json("employee_id", integer(e, "id"), "leave_balances", balances));
                }
                return json("records", records);
            }
            case "read-holidays/": {
                JsonArray records = new JsonArray();
                for (JsonObject h : ofCompany("holidays", companyId)) {
                    records.add(json("id", integer(h, "id"), "name", str(h, "name"), "date", str(h, "date"), "holiday_type", str(h, "holiday_type"),
                            "is_active", !Boolean.FALSE.equals(bool(h, "is_active")), "is_yearly", Boolean.TRUE.equals(bool(h, "is_yearly"))));
                }
                return json("records", records);
            }
            case "other_deduction_types/read/": {
                JsonArray records = new JsonArray();
                for (JsonObject t : ofCompany("deduction_types", companyId)) {
                    records.add(json("id", integer(t, "id"), "name", str(t, "name"), "company_id", companyId));
                }
                return json("records", records);
            }
            case "sync-logs/":
                return syncLogs(companyId, body);
            case "read-employee-daily-hours-worked/":
                return dailyHoursWorked(companyId, b);
            case "get-schedule-and-holidays/":
                return scheduleAndHolidays(companyId, b);
            case "read-employee-faculty-schedule/": {
                LocalDate date = date(b, "date");
                Integer emp = integer(b, "employee");
                if (date == null || emp == null) throw new ApiError(400, "Invalid Request", "date and employee are required.");
                JsonArray data = new JsonArray();
                for (JsonObject s : list("faculty_schedules")) {
                    if (emp.equals(integer(s, "employee")) && employee(companyId, emp) != null
                            && integer(s, "weekday") == date.getDayOfWeek().getValue() - 1) {
                        data.add(json("id", integer(s, "id"), "display", str(s, "display")));
                    }
                }
                return json("data", data);
            }
            default:
                return null;
        }
    }

    private void registerDevice(int companyId, JsonObject b) {
        String deviceId = str(b, "device_id");
        JsonObject device = null;
        for (JsonObject d : ofCompany("devices", companyId)) {
            if (String.valueOf(deviceId).equals(str(d, "device_id"))) device = d;
        }
        if (device == null) {
            device = json("company_id", companyId, "device_id", deviceId);
            array("devices").add(device);
        }
        for (String key : new String[]{"device_type", "model", "brand", "hostname"}) {
            if (b.has(key)) device.add(key, b.get(key));
        }
        device.addProperty("last_seen", LocalDateTime.now().format(STORED));
    }

    private JsonObject settings(int companyId) {
        List<JsonObject> found = ofCompany("settings", companyId);
        JsonObject s = found.isEmpty() ? null : found.get(0);
        if (s == null || "missing".equals(str(s, "mode"))) {
            throw new ApiError(400, "Timekeeper Settings", "Unable to create timekeeper settings for this device.");
        }
        JsonObject r = new JsonObject();
        if (s.has("device_settings")) r.add("device_settings", s.get("device_settings").deepCopy());
        r.addProperty("show_emergency_leave", Boolean.TRUE.equals(bool(s, "show_emergency_leave")));
        r.addProperty("activate_overtime_compensation", Boolean.TRUE.equals(bool(s, "activate_overtime_compensation")));
        return r;
    }

    /** Stores each log once per sync_id; replies with the reference id of the last one. */
    private JsonObject syncLogs(int companyId, JsonElement body) {
        JsonArray logs = body.isJsonArray() ? body.getAsJsonArray() : new JsonArray();
        if (body.isJsonObject() && body.getAsJsonObject().size() > 0) logs.add(body);
        if (logs.size() == 0) throw new ApiError(400, "Sync Failed", "No log was sent.");
        Integer reference = null;
        for (JsonElement el : logs) {
            JsonObject l = object(el);
            Integer emp = integer(l, "employee");
            String syncId = str(l, "sync_id"), type = str(l, "log_type");
            if (emp == null || employee(companyId, emp) == null) throw new ApiError(400, "Sync Failed", "Unknown employee: " + l.get("employee"));
            if (syncId == null) throw new ApiError(400, "Sync Failed", "sync_id is required.");
            if (!"IN".equalsIgnoreCase(type) && !"OUT".equalsIgnoreCase(type)) throw new ApiError(400, "Sync Failed", "log_type must be IN or OUT.");
            JsonObject stored = null;
            for (JsonObject s : ofCompany("logs", companyId)) {
                if (syncId.equals(str(s, "sync_id"))) stored = s;
            }
            if (stored == null) {
                LocalDate date = date(l, "date");
                String logTime = str(l, "log_time");
                if (date == null && logTime != null && logTime.length() >= 8) date = parseDate(logTime.split("[ T]")[0]);
                if (date == null) throw new ApiError(400, "Sync Failed", "date is required.");
                stored = json("id", nextId(), "company_id", companyId, "employee", emp, "date", date.format(YMD), "log_time", logTime,
                        "log_type", type.toUpperCase(), "sync_id", syncId, "longitude", str(l, "longitude"), "latitude", str(l, "latitude"),
                        "location_enable", Boolean.TRUE.equals(bool(l, "location_enable")),
                        "log_img_size", l.has("log_img") ? decodedSize(str(l, "log_img"), "log_img") : null);
                array("logs").add(stored);
            }
            reference = integer(stored, "id");
        }
        return json("reference_id", reference);
    }

    private JsonObject dailyHoursWorked(int companyId, JsonObject b) {
        Integer emp = integer(b, "current_employee_id");
        LocalDate from = date(b, "date_from"), to = date(b, "date_to");
        checkRange(companyId, emp, from, to);
        JsonArray sortedDates = new JsonArray();
        JsonObject dates = new JsonObject();
        for (LocalDate d = from.minusDays(3); !d.isAfter(to); d = d.plusDays(1)) {
            String key = d.format(YMD);
            JsonArray actual = new JsonArray();
            for (JsonObject l : ofCompany("logs", companyId)) {
                if (emp.equals(integer(l, "employee")) && key.equals(str(l, "date"))) {
                    actual.add(json("id", integer(l, "id"), "log_type", str(l, "log_type"), "log_time", str(l, "log_time"), "sync_id", str(l, "sync_id")));
                }
            }
            sortedDates.add(key);
            dates.add(key, json("formatted_date_key", key, "actual_logs", actual));
        }
        JsonArray sortedEmployees = new JsonArray();
        sortedEmployees.add(String.valueOf(emp));
        return json("data", json("sorted_employees", sortedEmployees, "sorted_dates", sortedDates,
                "employees", json(String.valueOf(emp), json("dates", dates))));
    }

    /**
     * Working days of the range: rest days (work schedule) and holidays are excluded; a half day
     * counts 0.5. An overlap with the employee's leave (or OB) that is not disapproved is refused.
     */
    private JsonObject scheduleAndHolidays(int companyId, JsonObject b) {
        Integer emp = integer(b, "current_employee_id");
        String day = str(b, "day") == null ? "whole" : str(b, "day");
        boolean ob = Boolean.TRUE.equals(bool(b, "from_official_business"));
        LocalDate from = day.equals("whole") ? date(b, "date_from") : date(b, "half_day_date", "date_from");
        LocalDate to = day.equals("whole") ? date(b, "date_to") : from;
        checkRange(companyId, emp, from, to);
        JsonObject clash = applications.overlap(companyId, ob ? "ob" : "leave", emp, from, to);
        if (clash != null) {
            throw new ApiError(400, "Overlapping Application", (ob ? "This official business" : "This leave")
                    + " overlaps an existing application from " + str(clash, "date_from") + " to " + str(clash, "date_to") + ".");
        }
        JsonArray excluded = new JsonArray();
        int working = 0;
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            if (isRestDay(emp, d) || isHoliday(companyId, d)) excluded.add(d.format(YMD));
            else working++;
        }
        return json("date_from", from.format(YMD), "date_to", to.format(YMD), "days", day.equals("half") ? working * 0.5 : working,
                "excluded_dates", excluded);
    }

    private void checkRange(int companyId, Integer emp, LocalDate from, LocalDate to) {
        if (emp == null || employee(companyId, emp) == null) throw new ApiError(400, "Invalid Request", "Unknown employee.");
        if (from == null || to == null) throw new ApiError(400, "Invalid Request", "The dates are missing or not yyyy-MM-dd.");
        if (to.isBefore(from)) throw new ApiError(400, "Invalid Request", "date_to is before date_from.");
    }

    private boolean isRestDay(Integer emp, LocalDate d) {
        for (JsonObject s : list("work_schedules")) {
            if (emp.equals(integer(s, "employee"))) return !s.get(String.valueOf(d.getDayOfWeek().getValue() - 1)).getAsBoolean();
        }
        return false;
    }

    private boolean isHoliday(int companyId, LocalDate d) {
        for (JsonObject h : ofCompany("holidays", companyId)) {
            LocalDate date = date(h, "date");
            if (date == null || Boolean.FALSE.equals(bool(h, "is_active"))) continue;
            boolean yearly = Boolean.TRUE.equals(bool(h, "is_yearly"));
            if (yearly ? date.getMonth() == d.getMonth() && date.getDayOfMonth() == d.getDayOfMonth() : date.equals(d)) return true;
        }
        return false;
    }

    // ---- state helpers (callers hold the lock) ----

    JsonArray array(String key) {
        if (!state.has(key) || !state.get(key).isJsonArray()) state.add(key, new JsonArray());
        return state.getAsJsonArray(key);
    }

    List<JsonObject> list(String key) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : array(key)) out.add(e.getAsJsonObject());
        return out;
    }

    List<JsonObject> ofCompany(String key, int companyId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list(key)) if (Integer.valueOf(companyId).equals(integer(o, "company_id"))) out.add(o);
        return out;
    }

    JsonObject find(String key, Integer id) {
        for (JsonObject o : list(key)) if (id != null && id.equals(integer(o, "id"))) return o;
        return null;
    }

    List<JsonObject> employees(int companyId) {
        return ofCompany("employees", companyId);
    }

    JsonObject employee(int companyId, Integer id) {
        for (JsonObject e : employees(companyId)) if (id != null && id.equals(integer(e, "id"))) return e;
        return null;
    }

    static String fullname(JsonObject e) {
        if (e == null) return "";
        StringBuilder sb = new StringBuilder(String.valueOf(str(e, "firstname")));
        if (str(e, "middlename") != null && !str(e, "middlename").isEmpty()) sb.append(' ').append(str(e, "middlename"));
        return sb.append(' ').append(str(e, "lastname")).toString();
    }

    int nextId() {
        int id = state.has("next_id") ? state.get("next_id").getAsInt() : 1000;
        state.addProperty("next_id", id + 1);
        return id;
    }

    // ---- JSON and date helpers ----

    static JsonObject json(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            o.add((String) keysAndValues[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    static JsonObject error(String title, String message) {
        return json("title", title, "message", message);
    }

    static JsonObject object(JsonElement e) {
        if (e == null || !e.isJsonObject()) throw new ApiError(400, "Bad Request", "A JSON object was expected.");
        return e.getAsJsonObject();
    }

    /** The first key holding a non-empty primitive, as a string. */
    static String str(JsonObject o, String... keys) {
        for (String k : keys) {
            JsonElement v = o.get(k);
            if (v != null && v.isJsonPrimitive() && !v.getAsString().isEmpty()) return v.getAsString();
        }
        return null;
    }

    static Integer integer(JsonObject o, String... keys) {
        Double d = dbl(o, keys);
        return d == null ? null : d.intValue();
    }

    static Double dbl(JsonObject o, String... keys) {
        for (String k : keys) {
            try {
                if (str(o, k) != null) return Double.parseDouble(str(o, k));
            } catch (NumberFormatException ignored) {
            }
        }
        return null;
    }

    static Boolean bool(JsonObject o, String key) {
        String s = str(o, key);
        return s == null ? null : Boolean.valueOf(s.equalsIgnoreCase("true"));
    }

    /** The first key whose value parses as yyyy-M-d (padded or not). */
    static LocalDate date(JsonObject o, String... keys) {
        for (String k : keys) {
            LocalDate d = parseDate(str(o, k));
            if (d != null) return d;
        }
        return null;
    }

    static LocalDate parseDate(String s) {
        if (s == null) return null;
        for (DateTimeFormatter f : new DateTimeFormatter[]{DB_DATE, YMD}) {
            try {
                return LocalDate.parse(s.trim(), f);
            } catch (RuntimeException ignored) {
            }
        }
        return null;
    }

    static LocalDateTime dateTime(JsonObject o, String... keys) {
        for (String k : keys) {
            String s = str(o, k);
            if (s == null) continue;
            try {
                return LocalDateTime.parse(s.trim().replace('T', ' '), LOOSE_DATETIME);
            } catch (RuntimeException e) {
                LocalDate d = parseDate(s);
                if (d != null) return d.atStartOfDay();
            }
        }
        return null;
    }

    /** A stored "yyyy-MM-dd HH:mm:ss" as ISO with this machine's offset and no fraction. */
    static String iso(String stored) {
        return stored == null ? null : LocalDateTime.parse(stored, STORED).atZone(ZoneId.systemDefault()).format(ISO);
    }

    static int decodedSize(String base64, String name) {
        try {
            return base64 == null ? 0 : Base64.getMimeDecoder().decode(base64).length;
        } catch (IllegalArgumentException e) {
            throw new ApiError(400, "Invalid Attachment", name + " is not valid base64.");
        }
    }

    static class ApiError extends RuntimeException {
        final int status;
        final String title;

        ApiError(int status, String title, String message) {
            super(message);
            this.status = status;
            this.title = title;
        }
    }
}
