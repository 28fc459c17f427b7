// Part of the stand-in for the app's backend API, which can't be had: the application endpoints.
package apistub;

import static apistub.ApiServer.DB_DATE;
import static apistub.ApiServer.DB_DATETIME;
import static apistub.ApiServer.STORED;
import static apistub.ApiServer.YMD;
import static apistub.ApiServer.bool;
import static apistub.ApiServer.date;
import static apistub.ApiServer.dateTime;
import static apistub.ApiServer.dbl;
import static apistub.ApiServer.decodedSize;
import static apistub.ApiServer.fullname;
import static apistub.ApiServer.integer;
import static apistub.ApiServer.iso;
import static apistub.ApiServer.json;
import static apistub.ApiServer.parseDate;
import static apistub.ApiServer.str;

import apistub.ApiServer.ApiError;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

/**
 * Leave, official business (ob), overtime, undertime, rest day, holiday, cash advance and
 * substitute applications, all kept in state "applications" with a "kind": saves, per-employee
 * lists, the supervisor's pending lists and the approve/disapprove submits.
 */
class Applications {
    private static final Map<String, String> SAVES = Map.of(
            "leave-application/save/", "leave",
            "official-business-application/save/", "ob",
            "overtime-application/save/", "overtime",
            "undertime-application/save/", "undertime",
            "workon-restday-application/save/", "restday",
            "workon-holiday-application/save/", "holiday",
            "employee_deductions/save/", "cash_advance",
            "save-substitute-application/", "substitute");
    private static final Map<String, String> LISTS = Map.of(
            "read-filtered-leave-applications/", "leave",
            "read-filtered-ob-applications/", "ob",
            "read-filtered-overtime-applications/", "overtime",
            "read-filtered-undertime-applications/", "undertime",
            "read-filtered-workon-restday-applications/", "restday",
            "read-filtered-workon-holiday-applications/", "holiday",
            "read-filtered-cash-advance-applications/", "cash_advance",
            "read-substitute-applications/", "substitute");
    private static final Map<String, String> REQUESTS = Map.of(
            "leave_requests/read/", "leave",
            "overtime_requests/read/", "overtime",
            "undertime_requests/read/", "undertime",
            "workon_restday/read/", "restday",
            "workon_holiday/read/", "holiday");
    private static final Map<String, String> UPDATES = Map.of(
            "overtime_requests/update/", "overtime",
            "undertime_requests/update/", "undertime",
            "workon_restday/update/", "restday",
            "workon_holiday/update/", "holiday");
    private static final String[] STAGES = {"reviewed", "recommended", "approved"};
    private static final String[] SUPERSET = {"status", "reason", "remarks", "date", "date_from", "date_to", "half_day_date",
            "time_from", "time_to", "day", "ob_type", "days_leave", "leave_type2", "leave_type_name", "hours", "is_emergency",
            "apply_overtime_compensation", "apply_offset_hours", "reference_no",
            "is_reviewed", "review_status", "reviewed_by", "reviewed_status", "reviewed_remarks", "reviewed_date",
            "is_recommended", "recommend_status", "recommended_by", "recommended_status", "recommended_remarks", "recommended_date",
            "is_approved", "approve_status", "approved_by", "approved_status", "approved_remarks", "approved_date"};

    private final ApiServer server;

    Applications(ApiServer server) {
        this.server = server;
    }

    JsonElement route(String path, JsonObject company, JsonElement body) {
        int companyId = integer(company, "id");
        JsonObject b = ApiServer.object(body);
        if (SAVES.containsKey(path)) return save(SAVES.get(path), companyId, b);
        if (LISTS.containsKey(path)) return list(LISTS.get(path), companyId, b);
        if (REQUESTS.containsKey(path)) return requests(REQUESTS.get(path), companyId, b);
        if (UPDATES.containsKey(path)) return update(UPDATES.get(path), company, b);
        return null;
    }

    private JsonObject save(String kind, int companyId, JsonObject b) {
        boolean substitute = kind.equals("substitute"), cash = kind.equals("cash_advance");
        Integer emp = substitute ? integer(b, "employee_from") : integer(b, "employee", "employee_id", "employeeId");
        if (emp == null) throw invalid("employee is required.");
        if (server.employee(companyId, emp) == null) throw invalid("Unknown employee: " + emp + ".");
        String reason = str(b, "reason");
        if (reason == null && !cash) throw invalid("reason is required.");
        LocalDateTime requested = dateTime(b, "requested_date", "dateRequestedString", "requestedDate", "daterequested");
        String status = str(b, "status");
        JsonObject a = json("id", null, "kind", kind, "company_id", companyId, "employee", emp,
                "status", status == null ? "pending" : status.toLowerCase(), "reason", reason, "remarks", str(b, "remarks"),
                "requested_date", (requested == null ? LocalDateTime.now() : requested).withNano(0).format(STORED));
        switch (kind) {
            case "leave":
            case "ob": {
                String day = kind.equals("ob") ? firstNonNull(str(b, "ob_type", "day"), "whole") : firstNonNull(str(b, "day"), "whole");
                LocalDate half = date(b, "half_day_date");
                LocalDate from = day.equals("whole") || half == null ? date(b, "date_from") : half;
                LocalDate to = day.equals("whole") || half == null ? date(b, "date_to") : half;
                if (from == null || to == null) throw invalid("date_from and date_to (or half_day_date) are required.");
                if (to.isBefore(from)) throw invalid("date_to is before date_from.");
                a.addProperty("day", day);
                a.addProperty("date_from", from.format(YMD));
                a.addProperty("date_to", to.format(YMD));
                a.addProperty("half_day_date", day.equals("whole") ? null : from.format(YMD));
                a.addProperty("time_from", day.equals("whole") ? null : str(b, "time_from"));
                a.addProperty("time_to", day.equals("whole") ? null : str(b, "time_to"));
                a.addProperty("days_leave", dbl(b, "days_leave"));
                if (kind.equals("ob")) {
                    a.addProperty("ob_type", day);
                    break;
                }
                Integer type = integer(b, "leave_type2");
                JsonObject leaveType = server.find("leave_types", type);
                if (leaveType == null || !Integer.valueOf(companyId).equals(integer(leaveType, "company_id"))) throw invalid("Unknown leave type: " + type + ".");
                a.addProperty("leave_type2", type);
                a.addProperty("is_emergency", bool(b, "is_emergency"));
                break;
            }
            case "overtime":
            case "undertime":
            case "restday":
            case "holiday": {
                LocalDate date = date(b, "date", "date_string", "dateString");
                Double hours = dbl(b, "hours");
                if (date == null) throw invalid("date is required (yyyy-M-d).");
                if (hours == null) throw invalid("hours is required.");
                a.addProperty("date", date.format(YMD));
                a.addProperty("hours", hours);
                a.addProperty("reference_no", str(b, "reference_no", "referenceNo"));
                if (kind.equals("overtime")) a.addProperty("apply_overtime_compensation", bool(b, "apply_overtime_compensation"));
                if (kind.equals("restday") || kind.equals("holiday")) a.addProperty("apply_offset_hours", bool(b, "apply_offset_hours"));
                break;
            }
            case "cash_advance": {
                Integer deduction = integer(b, "deduction_id");
                Double amount = dbl(b, "amount");
                JsonObject type = server.find("deduction_types", deduction);
                if (type == null || !Integer.valueOf(companyId).equals(integer(type, "company_id"))) throw invalid("Unknown deduction type: " + deduction + ".");
                if (amount == null) throw invalid("amount is required.");
                a.addProperty("deduction_id", deduction);
                a.addProperty("amount", amount);
                a.addProperty("amountperdeduct", dbl(b, "amountperdeduct"));
                for (String k : new String[]{"term", "paymentterm", "datestart", "dateend", "daterequested"}) a.addProperty(k, str(b, k));
                break;
            }
            default: {
                Integer to = integer(b, "employee_to");
                LocalDate date = date(b, "date");
                if (to == null || server.employee(companyId, to) == null) throw invalid("Unknown employee_to: " + to + ".");
                if (date == null) throw invalid("date is required (yyyy-MM-dd).");
                a.addProperty("employee_to", to);
                a.addProperty("date", date.format(YMD));
                a.addProperty("schedule", integer(b, "schedule"));
                break;
            }
        }
        JsonArray attachments = new JsonArray();
        if (b.has("attachments") && b.get("attachments").isJsonArray()) {
            for (JsonElement el : b.getAsJsonArray("attachments")) {
                if (!el.isJsonObject()) continue;
                for (Map.Entry<String, JsonElement> file : el.getAsJsonObject().entrySet()) {
                    String data = file.getValue().isJsonPrimitive() ? file.getValue().getAsString() : null;
                    attachments.add(json("name", file.getKey(), "size", decodedSize(data, file.getKey())));
                }
            }
        }
        a.add("attachments", attachments);
        a.addProperty("id", server.nextId());
        server.array("applications").add(a);
        return json("id", integer(a, "id"));
    }

    /** The employee's applications of a kind (substitutes: those the employee asked for). */
    private JsonObject list(String kind, int companyId, JsonObject b) {
        Integer emp = integer(b, "employee");
        if (emp == null) throw invalid("employee is required.");
        JsonArray records = new JsonArray();
        for (JsonObject a : of(kind, companyId)) {
            if (!emp.equals(integer(a, "employee"))) continue;
            JsonObject employee = server.employee(companyId, emp);
            if (kind.equals("substitute")) {
                JsonObject schedule = server.find("faculty_schedules", integer(a, "schedule"));
                JsonObject r = json("id", integer(a, "id"), "employee_from", emp, "employee_to", integer(a, "employee_to"),
                        "employee_to_fullname", fullname(server.employee(companyId, integer(a, "employee_to"))),
                        "date", str(a, "date"), "reason", str(a, "reason"), "status", str(a, "status"),
                        "requested_date", str(a, "requested_date"), "approved_status", str(a, "status"),
                        "schedule", schedule == null ? null : json("id", integer(schedule, "id"), "display", str(schedule, "display")));
                records.add(r);
                continue;
            }
            JsonObject r = json("id", integer(a, "id"), "employee_id", emp, "employee", json("id", emp, "fullname", fullname(employee)));
            for (String k : SUPERSET) r.add(k, a.has(k) ? a.get(k) : JsonNull.INSTANCE);
            if (str(a, "remarks") == null) r.addProperty("remarks", "");
            r.addProperty("requested_date", iso(str(a, "requested_date")));
            for (String stage : STAGES) r.addProperty(stage + "_date", iso(str(a, stage + "_date")));
            if (kind.equals("leave")) r.addProperty("leave_type_name", leaveTypeName(a));
            if (kind.equals("cash_advance")) {
                JsonObject type = server.find("deduction_types", integer(a, "deduction_id"));
                r.addProperty("deduction_name", type == null ? null : str(type, "name"));
                for (String k : new String[]{"deduction_id", "amount", "amountperdeduct", "term", "paymentterm", "datestart", "dateend", "daterequested"}) {
                    r.add(k, a.has(k) ? a.get(k) : JsonNull.INSTANCE);
                }
            }
            r.add("attachments", a.has("attachments") ? a.get("attachments") : new JsonArray());
            records.add(r);
        }
        return json("records", records);
    }

    /** The supervisor's list, filtered by status (any case) and search_text (name or reason). */
    private JsonObject requests(String kind, int companyId, JsonObject filter) {
        String status = str(filter, "status"), search = str(filter, "search_text");
        JsonArray records = new JsonArray();
        for (JsonObject a : of(kind, companyId)) {
            Integer emp = integer(a, "employee");
            String name = fullname(server.employee(companyId, emp)), reason = firstNonNull(str(a, "reason"), "");
            if (status != null && !status.equalsIgnoreCase(str(a, "status"))) continue;
            if (search != null && !name.toLowerCase().contains(search.toLowerCase()) && !reason.toLowerCase().contains(search.toLowerCase())) continue;
            JsonObject r = json("id", integer(a, "id"), "employee", json("id", emp, "fullname", name), "reason", reason,
                    "requested_date", LocalDateTime.parse(str(a, "requested_date"), STORED).format(DB_DATETIME), "status", str(a, "status"));
            if (kind.equals("leave")) {
                for (String k : new String[]{"date_from", "date_to", "half_day_date"}) r.addProperty(k, dbDate(str(a, k)));
                for (String k : new String[]{"day", "time_from", "time_to", "days_leave", "leave_type2"}) r.add(k, a.has(k) ? a.get(k) : JsonNull.INSTANCE);
                r.addProperty("leave_type_name", leaveTypeName(a));
            } else {
                r.addProperty("hours", dbl(a, "hours"));
                r.addProperty("date", dbDate(str(a, "date")));
                if (kind.equals("overtime")) r.addProperty("apply_overtime_compensation", bool(a, "apply_overtime_compensation"));
                if (kind.equals("restday") || kind.equals("holiday")) r.addProperty("apply_offset_hours", bool(a, "apply_offset_hours"));
            }
            if (str(a, "remarks") != null) r.addProperty("remarks", str(a, "remarks"));
            records.add(r);
        }
        return json("records", records);
    }

    /** Approve or disapprove: status, recommend/approve flags, remarks and adjusted hours. */
    private JsonObject update(String kind, JsonObject company, JsonObject b) {
        Integer id = integer(b, "id");
        JsonObject a = null;
        for (JsonObject o : of(kind, integer(company, "id"))) if (id != null && id.equals(integer(o, "id"))) a = o;
        if (a == null) throw new ApiError(404, "Not Found", "No " + kind + " request with id " + b.get("id") + ".");
        String now = LocalDateTime.now().withNano(0).format(STORED);
        if (str(b, "status") != null) a.addProperty("status", str(b, "status").toLowerCase());
        if (bool(b, "is_recommended") != null) {
            boolean yes = bool(b, "is_recommended");
            stage(a, "recommended", "recommend_status", yes, yes ? "recommended" : "not_recommended", str(company, "name"), now, str(b, "recommended_remarks"));
        }
        if (bool(b, "is_approved") != null) {
            boolean yes = bool(b, "is_approved");
            stage(a, "approved", "approve_status", yes, yes ? "approved" : "disapproved", str(company, "name"), now, str(b, "approved_remarks"));
        }
        if (b.has("remarks")) a.addProperty("remarks", str(b, "remarks"));
        if (dbl(b, "adjust_hours") != null) a.addProperty("hours", dbl(b, "adjust_hours"));
        if (date(b, "date") != null) a.addProperty("date", date(b, "date").format(YMD));
        return json("id", id, "status", str(a, "status"));
    }

    private static void stage(JsonObject a, String stage, String statusKey, boolean yes, String status, String by, String now, String remarks) {
        a.addProperty("is_" + stage, yes);
        a.addProperty(statusKey, status);
        a.addProperty(stage + "_status", status);
        a.addProperty(stage + "_by", by);
        a.addProperty(stage + "_date", now);
        a.addProperty(stage + "_remarks", remarks);
    }

    /** A non-disapproved leave/OB of the employee whose dates meet [from, to], or null. */
    JsonObject overlap(int companyId, String kind, int emp, LocalDate from, LocalDate to) {
        for (JsonObject a : of(kind, companyId)) {
            LocalDate aFrom = date(a, "date_from", "half_day_date"), aTo = date(a, "date_to", "half_day_date");
            if (Integer.valueOf(emp).equals(integer(a, "employee")) && !"disapproved".equalsIgnoreCase(str(a, "status"))
                    && aFrom != null && aTo != null && !to.isBefore(aFrom) && !from.isAfter(aTo)) {
                return a;
            }
        }
        return null;
    }

    private List<JsonObject> of(String kind, int companyId) {
        List<JsonObject> out = server.ofCompany("applications", companyId);
        out.removeIf(a -> !kind.equals(str(a, "kind")));
        return out;
    }

    private String leaveTypeName(JsonObject a) {
        JsonObject type = server.find("leave_types", integer(a, "leave_type2"));
        return type == null ? null : str(type, "name");
    }

    private static String dbDate(String ymd) {
        LocalDate d = parseDate(ymd);
        return d == null ? null : d.format(DB_DATE);
    }

    private static String firstNonNull(String value, String fallback) {
        return value == null ? fallback : value;
    }

    private static ApiError invalid(String message) {
        return new ApiError(400, "Saving Failed", message);
    }
}
