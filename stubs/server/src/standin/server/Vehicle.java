/*
 * Stand-in for the car maker's backend (api.companion.example), vehicle side: a local in-memory
 * simulation for tests, not the real thing. It commands no car. One Vehicle keeps what the app can
 * read and change for one car: presence and state fields, history, profiles, the CarLinko cloud
 * connection with its readings and remote commands, location, notices, push preferences, charging
 * and climate schedules. Time moves things on: commands, agent pings and scheduled climate runs.
 */
package standin.server;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;
import org.json.JSONArray;
import org.json.JSONObject;
import standin.server.Backend.Device;
import standin.server.Http.ApiError;
import standin.server.Http.Reply;
import standin.server.Http.Req;

final class Vehicle {
    static final List<String> PUSH_TYPES = List.of("left_open", "alarm", "door_open", "unlocked", "lights_on", "low_battery_12v",
        "charging_finished", "charging_stopped", "charging_started", "climate_schedule", "connection_paused", "other");
    /** The CONTROL_LABELS keys of CloudControls.kt. */
    static final List<String> CONTROLS = List.of("lock", "unlock", "tailgate_open", "tailgate_close", "climate_on", "climate_off",
        "climate_temperature", "windows_open", "windows_close", "windows_vent", "sunroof_open", "sunroof_close", "sunroof_tilt",
        "defrost_on", "defrost_off", "seat_heat_left", "seat_heat_right", "seat_vent_left", "seat_vent_right", "find_car",
        "stop_charging");
    private static final Set<String> REGIONS = Set.of("sam", "sea", "ap", "emea", "me", "naf", "saf", "uzb", "vn");
    private static final Set<String> COMFORT = Set.of("climate_temperature", "seat_heat_left", "seat_heat_right", "seat_vent_left",
        "seat_vent_right");
    private static final List<String> POSITIONS = List.of("front_left", "front_right", "rear_left", "rear_right");
    private static final ZoneId ZONE = ZoneId.of("America/Sao_Paulo");
    private static final String CLIMATE_WARNING = "O motor pode ligar para climatizar. Use somente em local aberto.";
    private static final Duration LEASE = Duration.ofMinutes(10);
    private static final Duration VALIDATION = Duration.ofMinutes(10);

    static final class Reading {
        Object value;
        final String unit;
        Instant changedAt;

        Reading(Object value, String unit, Instant changedAt) {
            this.value = value;
            this.unit = unit;
            this.changedAt = changedAt;
        }
    }

    static final class Profile {
        String id, name, color, theme, startupScreen, dashboardDensity;
        int revision = 1;
        JSONArray comfort = new JSONArray();
    }

    record Ping(String id, Instant createdAt, int ttlSeconds) {}

    static final class Command {
        long seq;
        String id, requestId, action, refusal, reason;
        Double temperatureC;
        Integer level;
        Instant issuedAt;
        boolean applied;
    }

    record Notice(long seq, String id, Instant occurredAt, String source, String category, String title, String text,
                  String result, String reasonCode) {}

    static final class Climate {
        String id;
        int hour, minute;
        TreeSet<Integer> weekdays;
        Double temperatureC;
        boolean active;
        Instant createdAt, scannedUntil;
    }

    final String id;
    String ownerAccountId;
    final Instant createdAt;

    private String displayName = "Meu JAECOO J7", make = "JAECOO", model = "J7", variant = "SHS_PHEV", color = "WHITE";
    private final List<Profile> profiles = new ArrayList<>();
    private String activeProfileId;
    private final Map<String, Ping> pings = new LinkedHashMap<>();

    // CarLinko cloud connection
    private String connState = "disconnected", region = "sam", syncMode = "pilot", selected;
    private final List<String[]> choices = new ArrayList<>();
    private Instant leaseEnd, lastPollAt, lastAttemptAt, validationEnd, locationSince;
    private boolean locationEnabled;
    private final Map<String, Reading> readings = new LinkedHashMap<>();
    private final List<Command> commands = new ArrayList<>();
    private final List<Notice> notices = new ArrayList<>();
    private long seq;

    // charging and climate
    private int targetSoc = 90;
    private boolean scheduleEnabled;
    private int scheduleHour = 22, scheduleMinute = 0, scheduleDuration = 240;
    private TreeSet<Integer> scheduleWeekdays = new TreeSet<>(List.of(1, 2, 3, 4, 5));
    private Double usableCapacityKwh, tariffBrlPerKwh;
    private final Map<String, Climate> climates = new LinkedHashMap<>();

    Vehicle(String id, Instant now) {
        this.id = id;
        this.createdAt = now;
        Profile main = new Profile();
        main.id = UUID.randomUUID().toString();
        main.name = "Principal";
        main.color = "green";
        main.theme = "auto";
        main.startupScreen = "home";
        main.dashboardDensity = "essential";
        profiles.add(main);
        activeProfileId = main.id;
        reading("vehicle.locks.state", "locked", null);
        reading("vehicle.climate.on", false, null);
        reading("vehicle.climate.target_temperature", 22.0, "celsius");
        reading("vehicle.climate.defrost", false, null);
        for (String seat : List.of("seat_heat_left", "seat_heat_right", "seat_vent_left", "seat_vent_right")) {
            reading("vehicle.climate." + seat, 0, null);
        }
        reading("vehicle.energy.soc", 78, "%");
        reading("vehicle.energy.electric_range", 96, "km");
        reading("vehicle.energy.total_range", 870, "km");
        reading("vehicle.battery12.voltage", 12.6, "V");
        reading("vehicle.energy.fuel_consumption", 5.8, "L/100km");
        reading("vehicle.energy.power_consumption", 17.9, "kWh/100km");
        for (String p : POSITIONS) {
            reading("vehicle.tyres." + p + ".pressure", 250, "kPa");
            reading("vehicle.tyres." + p + ".temperature", 27, "celsius");
        }
        for (String p : POSITIONS) {
            reading("vehicle.doors." + p + ".open", false, null);
            reading("vehicle.windows." + p + ".state", "closed", null);
        }
        reading("vehicle.doors.tailgate.open", false, null);
        reading("vehicle.sunroof.state", "closed", null);
        reading("vehicle.charging.connector", "disconnected", null);
        reading("vehicle.charging.state", "idle", null);
    }

    private void reading(String field, Object value, String unit) {
        readings.put(field, new Reading(value, unit, createdAt));
    }

    private void set(String field, Object value, Instant at) {
        Reading r = readings.get(field);
        r.value = value;
        r.changedAt = at;
    }

    Reply handle(Req r, String rest, Device caller, Instant now) {
        tick(now);
        String route = r.method + " " + rest;
        switch (route) {
            case "GET presence": return Reply.ok(new JSONObject().put("state", "online").put("lastSeenAt", now.minusSeconds(4).toString()));
            case "GET capabilities": return Reply.ok(capabilities());
            case "GET state": return Reply.ok(new JSONObject().put("fields", stateFields(now, true)));
            case "GET history": return Reply.ok(history(r, now));
            case "GET connectivity-events": return Reply.ok(connectivity(r, now));
            case "GET diagnostics": return Reply.ok(new JSONObject().put("backendVersion", "standin-1.0").put("agentVersion", "0.24.0")
                .put("lastIngestedAt", now.minusSeconds(4).toString()).put("historyRetentionDays", 30).put("fields", stateFields(now, false)));
            case "GET presentation": return Reply.ok(presentation());
            case "PUT presentation": return updatePresentation(r.json());
            case "GET profiles": return Reply.ok(profilesJson());
            case "POST profiles": return createProfile(r.json());
            case "PUT active-profile": return activateProfile(r.json());
            case "POST commands/agent-ping": return createPing(r.json(), now);
            case "GET connections/carlinko": return Reply.ok(connection(now));
            case "POST connections/carlinko": return connect(r.json(), now);
            case "PUT connections/carlinko": return connectionAction(r.json(), now);
            case "DELETE connections/carlinko": return disconnect(now);
            case "POST connections/carlinko/validation": return validation(r.json(), now);
            case "POST connections/carlinko/foreground": return foreground(r.json(), now);
            case "POST connections/carlinko/capabilities/refresh": {
                if (selected != null) lastPollAt = lastAttemptAt = now;
                return Reply.ok(connection(now));
            }
            case "POST connections/carlinko/commands": return command(r.json(), now);
            case "GET connections/carlinko/commands": return commandHistory(r, now);
            case "GET location": return Reply.ok(location(now));
            case "GET notices": {
                List<Notice> sorted = new ArrayList<>(notices);
                sorted.sort(Comparator.comparing(Notice::occurredAt).thenComparingLong(Notice::seq).reversed());
                return Reply.ok(page(sorted, Notice::id, Vehicle::noticeJson, r.query().get("cursor"), 20, "items"));
            }
            case "GET push-preferences": return Reply.ok(pushPreferences(caller));
            case "PUT push-preferences": return updatePushPreferences(caller, r.json());
            case "GET charging/settings": return Reply.ok(chargingSettings());
            case "PUT charging/limit": return chargingLimit(r.json());
            case "PUT charging/schedule": return chargingSchedule(r.json());
            case "GET charging/summary": return Reply.ok(chargingSummary(r, now));
            case "GET charging/sessions": return Reply.ok(page(chargingSessions(now), s -> "s" + s.start.getEpochSecond(),
                this::chargingSessionJson, r.query().get("cursor"), 10, "items"));
            case "GET charging/preferences": return Reply.ok(chargingPreferences());
            case "PUT charging/preferences": return updateChargingPreferences(r.json());
            case "GET climate-schedules": {
                JSONArray list = new JSONArray();
                for (Climate c : climates.values()) list.put(climateJson(c, now));
                return Reply.ok(list);
            }
            case "POST climate-schedules": return saveClimate(null, r.json(), now);
            default: break;
        }
        String[] p = rest.split("/");
        if (p.length == 2 && p[0].equals("profiles") && r.method.equals("PUT")) return updateProfile(profile(p[1]), r.json());
        if (p.length == 2 && p[0].equals("profiles") && r.method.equals("DELETE")) return deleteProfile(profile(p[1]));
        if (p.length == 2 && p[0].equals("commands") && r.method.equals("GET")) {
            Ping ping = pings.get(p[1]);
            if (ping == null) throw new ApiError(404, "command_not_found", "Comando não encontrado.");
            return Reply.ok(pingJson(ping, now));
        }
        if (p.length == 5 && rest.startsWith("connections/carlinko/commands/request/") && r.method.equals("GET")) {
            Command c = commands.stream().filter(x -> x.requestId.equals(p[4])).findFirst()
                .orElseThrow(() -> new ApiError(404, "command_not_found", "Comando não encontrado."));
            return Reply.ok(receipt(c, now));
        }
        if (p.length == 2 && p[0].equals("climate-schedules")) {
            Climate c = climates.get(p[1]);
            if (c == null) throw new ApiError(404, "schedule_not_found", "Agendamento não encontrado.");
            if (r.method.equals("PUT")) return saveClimate(c, r.json(), now);
            if (r.method.equals("DELETE")) {
                climates.remove(c.id);
                return Reply.ok(new JSONObject().put("deleted", true));
            }
        }
        throw new ApiError(404, "not_found", "Rota inexistente: " + r.method + " " + r.path);
    }

    // ---- time ---------------------------------------------------------------------------------

    /** Moves the simulation to now: lease expiry, backend polls, command progress, climate runs. */
    private void tick(Instant now) {
        if (connState.equals("running") && syncMode.equals("pilot") && leaseEnd != null && !leaseEnd.isAfter(now)) {
            connState = "expired";
        }
        if (connState.equals("running") && (lastPollAt == null || !lastPollAt.plusSeconds(30).isAfter(now))) {
            lastPollAt = lastAttemptAt = now;
        }
        for (Command c : commands) {
            String state = commandState(c, now);
            if (!c.applied && (state.equals("observed") || state.equals("rejected"))) {
                c.applied = true;
                if (state.equals("observed")) applyCommand(c, c.issuedAt.plusSeconds(4));
            }
        }
        for (Climate c : climates.values()) {
            Instant from = c.scannedUntil.isAfter(c.createdAt) ? c.scannedUntil : c.createdAt;
            c.scannedUntil = now;
            if (!c.active || !now.isAfter(from)) continue;
            LocalDate end = now.atZone(ZONE).toLocalDate();
            LocalDate date = from.atZone(ZONE).toLocalDate().minusDays(1);
            if (date.isBefore(end.minusDays(8))) date = end.minusDays(8);
            for (; !date.isAfter(end); date = date.plusDays(1)) {
                if (!c.weekdays.contains(date.getDayOfWeek().getValue())) continue;
                Instant run = date.atTime(c.hour, c.minute).atZone(ZONE).toInstant();
                Instant at = run.plusSeconds(60);
                if (!run.isBefore(c.createdAt) && at.isAfter(from) && !at.isAfter(now)) climateRun(c, at);
            }
        }
    }

    private void climateRun(Climate c, Instant at) {
        if (selected != null) {
            set("vehicle.climate.on", true, at);
            if (c.temperatureC != null) set("vehicle.climate.target_temperature", c.temperatureC, at);
            String text = c.temperatureC == null ? "Clima ligado pelo carro."
                : "Clima ligado a " + String.format(Locale.forLanguageTag("pt-BR"), "%.1f", c.temperatureC) + " °C.";
            notice(at, "jconnect", "climate_schedule", "Clima agendado", text, "executed", null);
        } else {
            notice(at, "jconnect", "climate_schedule", "Clima agendado", "Conexão com o carro indisponível no horário agendado.",
                "not_executed", "connection_not_ready");
        }
    }

    private void notice(Instant at, String source, String category, String title, String text, String result, String reasonCode) {
        long n = ++seq;
        notices.add(new Notice(n, "n" + n, at, source, category, title, text, result, reasonCode));
    }

    private static JSONObject noticeJson(Notice n) {
        JSONObject json = new JSONObject().put("id", n.id()).put("occurredAt", n.occurredAt().toString()).put("source", n.source())
            .put("category", n.category());
        if (n.title() != null) json.put("title", n.title());
        if (n.text() != null) json.put("text", n.text());
        if (n.result() != null) json.put("result", n.result());
        if (n.reasonCode() != null) json.put("reasonCode", n.reasonCode());
        return json;
    }

    /** One page of items after the item whose id is the cursor; nextCursor is the last id when more remain. */
    private static <T> JSONObject page(List<T> all, Function<T, String> id, Function<T, JSONObject> json, String cursor, int limit,
                                       String key) {
        int start = 0;
        if (cursor != null) {
            start = -1;
            for (int i = 0; i < all.size(); i++) {
                if (id.apply(all.get(i)).equals(cursor)) start = i + 1;
            }
            if (start < 0) throw new ApiError(400, "invalid_cursor", "Cursor inválido ou expirado.");
        }
        int end = Math.min(all.size(), start + limit);
        JSONArray items = new JSONArray();
        for (int i = start; i < end; i++) items.put(json.apply(all.get(i)));
        JSONObject page = new JSONObject().put(key, items);
        if (end < all.size() && end > start) page.put("nextCursor", id.apply(all.get(end - 1)));
        return page;
    }

    private static int limit(Req r, int fallback, int max) {
        String value = r.query().get("limit");
        if (value == null) return fallback;
        try {
            int limit = Integer.parseInt(value);
            if (limit >= 1 && limit <= max) return limit;
        } catch (NumberFormatException ignored) {
            // falls through to the error
        }
        throw new ApiError(400, "invalid_limit", "limit deve estar entre 1 e " + max + ".");
    }

    // ---- overview -----------------------------------------------------------------------------

    private JSONObject capabilities() {
        JSONArray list = new JSONArray();
        list.put(capability("android_os", "available", "android_agent", true, false));
        list.put(capability("vehicle_properties", "available", "car_api", true, false));
        list.put(capability("oem_services", "available", "android_agent", true, false));
        list.put(capability("agent_ping", "available", "android_agent", false, true));
        list.put(capability("carlinko_cloud", selected != null ? "available" : "unavailable", "carlinko_cloud", true, true));
        return new JSONObject().put("capabilities", list);
    }

    private JSONObject capability(String name, String state, String source, boolean readable, boolean commandable) {
        return new JSONObject().put("name", name).put("state", state).put("source", source).put("readable", readable)
            .put("commandable", commandable).put("detectedAt", createdAt.toString());
    }

    private static double outsideTemperature(Instant at) {
        int hour = at.atZone(ZONE).getHour();
        return Math.round((21 + 6 * Math.sin((hour - 9) / 24.0 * 2 * Math.PI)) * 10) / 10.0;
    }

    private static boolean nightMode(Instant at) {
        int hour = at.atZone(ZONE).getHour();
        return hour < 6 || hour >= 18;
    }

    private JSONArray stateFields(Instant now, boolean full) {
        boolean plugged = !"disconnected".equals(readings.get("vehicle.charging.connector").value);
        Object[][] fields = {
            {"android.os.api_level", 34, null, "android_os"},
            {"android.os.release", "14", null, "android_os"},
            {"android.network.connected", true, null, "android_os"},
            {"android.network.transport", "wifi", null, "android_os"},
            {"vehicle.oem.tsp.status", "available", null, "oem_services"},
            {"vehicle.oem.tsp.region", "brazil", null, "oem_services"},
            {"vehicle.info.make", make, null, "vehicle_properties"},
            {"vehicle.info.model", model, null, "vehicle_properties"},
            {"vehicle.info.model_year", 2025, null, "vehicle_properties"},
            {"vehicle.ignition.state", "off", null, "vehicle_properties"},
            {"vehicle.transmission.gear_selected", "P", null, "vehicle_properties"},
            {"vehicle.transmission.gear_current", "P", null, "vehicle_properties"},
            {"vehicle.parking_brake.on", true, null, "vehicle_properties"},
            {"vehicle.environment.outside_temperature", outsideTemperature(now), "celsius", "vehicle_properties"},
            {"vehicle.environment.night_mode", nightMode(now), null, "vehicle_properties"},
            {"vehicle.energy.fuel_door_open", false, null, "vehicle_properties"},
            {"vehicle.energy.charge_port_open", plugged, null, "vehicle_properties"},
            {"vehicle.energy.charge_port_connected", plugged, null, "vehicle_properties"},
            {"vehicle.energy.fuel_type", "gasoline_unleaded", null, "vehicle_properties"},
            {"vehicle.energy.ev_battery_capacity", 18.3, "kWh", "vehicle_properties"},
            {"vehicle.tbox.connection_status", "connected", null, "vehicle_properties"},
        };
        JSONArray list = new JSONArray();
        for (Object[] f : fields) {
            JSONObject item = new JSONObject().put("field", f[0]).put("sampledAt", now.minusSeconds(5).toString())
                .put("quality", "good").put("freshness", "fresh");
            if (full) {
                item.put("value", f[1]).put("receivedAt", now.minusSeconds(4).toString()).put("capability", f[3]);
                if (f[2] != null) item.put("unit", f[2]);
            }
            list.put(item);
        }
        return list;
    }

    private JSONObject history(Req r, Instant now) {
        int limit = limit(r, 20, 100);
        long slot = 900;
        Instant last = Instant.ofEpochSecond(now.getEpochSecond() / slot * slot);
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < 96; i++) {
            Instant at = last.minusSeconds(i * slot);
            String freshness = i == 0 ? "fresh" : "stale";
            items.add(new JSONObject().put("sampleId", "h" + at.getEpochSecond() + "-0").put("field", "vehicle.environment.outside_temperature")
                .put("value", outsideTemperature(at)).put("unit", "celsius").put("sampledAt", at.toString()).put("freshness", freshness));
            items.add(new JSONObject().put("sampleId", "h" + at.getEpochSecond() + "-1").put("field", "vehicle.environment.night_mode")
                .put("value", nightMode(at)).put("sampledAt", at.toString()).put("freshness", freshness));
        }
        return page(items, item -> item.getString("sampleId"), item -> item, r.query().get("cursor"), limit, "items")
            .put("retentionDays", 30);
    }

    private JSONObject connectivity(Req r, Instant now) {
        int limit = limit(r, 10, 50);
        List<JSONObject> events = new ArrayList<>();
        LocalDate today = now.atZone(ZoneOffset.UTC).toLocalDate();
        for (int d = 0; d <= 3; d++) {
            Instant lost = today.minusDays(d).atTime(3, 0).toInstant(ZoneOffset.UTC);
            Instant restored = lost.plusSeconds(420);
            if (!restored.isAfter(now)) events.add(event(restored, "connectivity_restored"));
            if (!lost.isAfter(now)) events.add(event(lost, "connectivity_lost"));
        }
        return page(events, e -> e.getString("eventId"), e -> e, r.query().get("cursor"), limit, "events");
    }

    private static JSONObject event(Instant at, String type) {
        return new JSONObject().put("eventId", "e" + at.getEpochSecond() + "-" + type).put("type", type).put("observedAt", at.toString());
    }

    private JSONObject presentation() {
        return new JSONObject().put("displayName", displayName).put("make", make).put("model", model).put("variant", variant)
            .put("color", color).put("assetKey", (make + "_" + model + "_" + variant + "_" + color).toLowerCase(Locale.ROOT));
    }

    private Reply updatePresentation(JSONObject body) {
        String name = body.optString("displayName").trim();
        if (name.isEmpty() || name.length() > 40) throw new ApiError(422, "invalid_display_name", "O nome deve ter de 1 a 40 caracteres.");
        for (String key : List.of("make", "model", "variant", "color")) {
            String value = body.optString(key).trim();
            if (value.isEmpty() || value.length() > 40) throw new ApiError(422, "invalid_presentation", "Campo inválido: " + key + ".");
        }
        displayName = name;
        make = body.getString("make").trim();
        model = body.getString("model").trim();
        variant = body.getString("variant").trim();
        color = body.getString("color").trim();
        return Reply.ok(presentation());
    }

    // ---- profiles -----------------------------------------------------------------------------

    private JSONObject profilesJson() {
        JSONArray list = new JSONArray();
        for (Profile p : profiles) {
            list.put(new JSONObject().put("profileId", p.id).put("name", p.name).put("color", p.color).put("theme", p.theme)
                .put("startupScreen", p.startupScreen).put("dashboardDensity", p.dashboardDensity).put("revision", p.revision)
                .put("comfortSettings", p.comfort));
        }
        return new JSONObject().put("activeProfileId", activeProfileId).put("profiles", list);
    }

    private Profile profile(String profileId) {
        return profiles.stream().filter(p -> p.id.equals(profileId)).findFirst()
            .orElseThrow(() -> new ApiError(404, "profile_not_found", "Perfil não encontrado."));
    }

    private static void applyProfileFields(Profile p, JSONObject body) {
        String name = body.optString("name").trim();
        if (name.isEmpty() || name.length() > 40) throw new ApiError(422, "invalid_profile_name", "O nome do perfil deve ter de 1 a 40 caracteres.");
        String[] values = new String[4];
        String[] keys = {"color", "theme", "startupScreen", "dashboardDensity"};
        for (int i = 0; i < keys.length; i++) {
            values[i] = body.optString(keys[i]).trim();
            if (values[i].isEmpty() || values[i].length() > 32) throw new ApiError(422, "invalid_profile", "Campo inválido: " + keys[i] + ".");
        }
        p.name = name;
        p.color = values[0];
        p.theme = values[1];
        p.startupScreen = values[2];
        p.dashboardDensity = values[3];
    }

    private Reply createProfile(JSONObject body) {
        if (profiles.size() >= 6) throw new ApiError(409, "profile_limit", "Limite de 6 perfis atingido.");
        Profile p = new Profile();
        p.id = UUID.randomUUID().toString();
        applyProfileFields(p, body);
        profiles.add(p);
        return Reply.ok(profilesJson());
    }

    private Reply updateProfile(Profile p, JSONObject body) {
        if (body.optInt("expectedRevision", -1) != p.revision) {
            throw new ApiError(409, "revision_conflict", "O perfil mudou em outro aparelho. Atualize e tente de novo.");
        }
        JSONArray comfort = body.has("comfortSettings") ? validComfort(body.optJSONArray("comfortSettings")) : p.comfort;
        applyProfileFields(p, body);
        p.comfort = comfort;
        p.revision++;
        return Reply.ok(profilesJson());
    }

    /** The same rules as ComfortPreferences.valid: at most 3, distinct, in range, no heat and vent on one seat. */
    private static JSONArray validComfort(JSONArray settings) {
        ApiError invalid = new ApiError(422, "invalid_comfort_settings", "Preferências de conforto inválidas.");
        if (settings == null || settings.length() > 3) throw invalid;
        JSONArray clean = new JSONArray();
        Set<String> seen = new TreeSet<>();
        for (int i = 0; i < settings.length(); i++) {
            JSONObject item = settings.optJSONObject(i);
            if (item == null || !(item.opt("value") instanceof Number number)) throw invalid;
            String action = item.optString("action");
            double value = number.doubleValue();
            boolean ok = action.equals("climate_temperature")
                ? value >= 10 && value <= 35 && value * 2 % 1 == 0
                : COMFORT.contains(action) && value >= 0 && value <= 3 && value % 1 == 0;
            if (!ok || !seen.add(action)) throw invalid;
            clean.put(new JSONObject().put("action", action).put("value", action.equals("climate_temperature") ? value : (int) value));
        }
        for (String side : List.of("left", "right")) {
            if (seen.contains("seat_heat_" + side) && seen.contains("seat_vent_" + side)) throw invalid;
        }
        return clean;
    }

    private Reply deleteProfile(Profile p) {
        if (profiles.size() == 1) throw new ApiError(409, "last_profile", "O último perfil não pode ser removido.");
        profiles.remove(p);
        if (p.id.equals(activeProfileId)) activeProfileId = profiles.get(0).id;
        return Reply.ok(profilesJson());
    }

    private Reply activateProfile(JSONObject body) {
        activeProfileId = profile(body.optString("profileId")).id;
        return Reply.ok(profilesJson());
    }

    // ---- agent ping ---------------------------------------------------------------------------

    private Reply createPing(JSONObject body, Instant now) {
        int ttl = body.optInt("ttlSeconds", -1);
        if (ttl < 10 || ttl > 300) throw new ApiError(422, "invalid_ttl", "ttlSeconds deve estar entre 10 e 300.");
        Ping ping = new Ping(UUID.randomUUID().toString(), now, ttl);
        pings.put(ping.id(), ping);
        return Reply.json(201, pingJson(ping, now));
    }

    /** pending, then accepted after 1.5 s, then succeeded 3 s after creation. */
    private static JSONObject pingJson(Ping ping, Instant now) {
        long ms = Duration.between(ping.createdAt(), now).toMillis();
        JSONObject json = new JSONObject().put("commandId", ping.id())
            .put("expiresAt", ping.createdAt().plusSeconds(ping.ttlSeconds()).toString());
        if (ms < 1500) return json.put("state", "pending");
        if (ms < 3000) return json.put("state", "accepted");
        return json.put("state", "succeeded").put("completedAt", ping.createdAt().plusSeconds(3).toString())
            .put("resultCode", "agent_responded");
    }

    // ---- CarLinko connection ------------------------------------------------------------------

    private boolean running(Instant now) {
        return connState.equals("running") && (syncMode.equals("automatic") || leaseEnd != null && leaseEnd.isAfter(now));
    }

    private JSONObject connection(Instant now) {
        JSONObject json = new JSONObject().put("enabled", true).put("state", connState).put("region", region)
            .put("syncMode", syncMode).put("locationEnabled", locationEnabled);
        JSONArray list = new JSONArray();
        for (String[] c : choices) list.put(new JSONObject().put("id", c[0]).put("label", c[1]));
        json.put("choices", list);
        if (selected != null) json.put("selectedChoice", selected).put("online", true);
        if (connState.equals("running") && syncMode.equals("pilot") && leaseEnd != null) json.put("expiresAt", leaseEnd.toString());
        if (lastPollAt != null) json.put("lastPollAt", lastPollAt.toString());
        if (lastAttemptAt != null) json.put("lastAttemptAt", lastAttemptAt.toString());
        if (connState.equals("running") && lastPollAt != null) json.put("nextPollAt", lastPollAt.plusSeconds(30).toString());
        JSONArray observations = new JSONArray();
        if (selected != null) {
            for (Map.Entry<String, Reading> e : readings.entrySet()) {
                Reading reading = e.getValue();
                Instant observed = lastPollAt != null && lastPollAt.isAfter(reading.changedAt) ? lastPollAt : reading.changedAt;
                JSONObject value = new JSONObject().put("field", e.getKey()).put("value", reading.value);
                if (reading.unit != null) value.put("unit", reading.unit);
                observations.put(new JSONObject().put("reading", value).put("source", "carlinko_cloud")
                    .put("observedAt", observed.toString()).put("sampledAt", observed.toString()));
            }
        }
        json.put("observations", observations);
        JSONObject controls = new JSONObject();
        JSONArray actions = new JSONArray();
        if (selected != null) {
            boolean ready = running(now);
            for (String action : CONTROLS) {
                JSONObject item = new JSONObject().put("action", action).put("enabled", ready);
                if (action.equals("climate_temperature")) item.put("minimum", 16).put("maximum", 30).put("step", 0.5);
                if (!ready) item.put("reason", "Inicie a sincronização para usar os comandos.");
                actions.put(item);
            }
        }
        controls.put("actions", actions);
        JSONObject validation = new JSONObject().put("available", validationEnd != null)
            .put("active", validationEnd != null && validationEnd.isAfter(now));
        if (validationEnd != null) validation.put("expiresAt", validationEnd.toString());
        controls.put("validation", validation);
        commands.stream().max(Comparator.comparingLong(c -> c.seq)).ifPresent(c -> controls.put("lastCommand", receipt(c, now)));
        return json.put("controls", controls);
    }

    private Reply connect(JSONObject body, Instant now) {
        String email = body.optString("email").trim();
        String password = body.optString("password");
        String requested = body.optString("region");
        if (!email.matches("[^@\\s]+@[^@\\s]+") || password.isEmpty()) {
            throw new ApiError(422, "invalid_request", "Informe e-mail e senha da conta CarLinko.");
        }
        if (!REGIONS.contains(requested)) throw new ApiError(422, "invalid_region", "Região desconhecida.");
        clearConnection();
        region = requested;
        connState = "ready";
        choices.add(new String[] {"cl-" + Http.sha256Hex(email.toLowerCase(Locale.ROOT) + "|" + region + "|" + id).substring(0, 16),
            make + " " + model + " " + variant.replace('_', '-')});
        lastAttemptAt = now;
        return Reply.ok(connection(now));
    }

    private void clearConnection() {
        connState = "disconnected";
        syncMode = "pilot";
        choices.clear();
        selected = null;
        leaseEnd = lastPollAt = lastAttemptAt = validationEnd = locationSince = null;
        locationEnabled = false;
        commands.clear();
    }

    private Reply disconnect(Instant now) {
        clearConnection();
        return Reply.ok(connection(now));
    }

    private Reply connectionAction(JSONObject body, Instant now) {
        String action = body.optString("action");
        ApiError notReady = new ApiError(409, "connection_not_ready", "Conecte e selecione o veículo primeiro.");
        switch (action) {
            case "select" -> {
                if (connState.equals("disconnected")) throw notReady;
                String choice = body.optString("choice");
                if (choices.stream().noneMatch(c -> c[0].equals(choice))) throw new ApiError(422, "invalid_choice", "Veículo não encontrado nesta conta.");
                selected = choice;
                connState = "ready";
                syncMode = "pilot";
                leaseEnd = null;
                lastPollAt = lastAttemptAt = now;
            }
            case "start" -> {
                if (selected == null) throw notReady;
                connState = "running";
                if (syncMode.equals("pilot")) leaseEnd = now.plus(LEASE);
                lastPollAt = lastAttemptAt = now;
            }
            case "pause" -> {
                if (selected == null) throw notReady;
                connState = "paused";
                leaseEnd = null;
            }
            case "enable_sync" -> {
                if (selected == null || !Set.of("ready", "paused", "expired", "running").contains(connState)) throw notReady;
                connState = "running";
                syncMode = "automatic";
                leaseEnd = null;
                lastPollAt = lastAttemptAt = now;
            }
            case "disable_sync" -> {
                if (selected == null) throw notReady;
                syncMode = "pilot";
                if (connState.equals("running")) connState = "paused";
                leaseEnd = null;
            }
            case "enable_location" -> {
                // Only a selected car can report its position; otherwise consent stays off.
                locationEnabled = selected != null;
                if (locationEnabled && locationSince == null) locationSince = now;
            }
            case "disable_location" -> {
                locationEnabled = false;
                locationSince = null;
            }
            default -> throw new ApiError(422, "unsupported_action", "Ação desconhecida: " + action + ".");
        }
        return Reply.ok(connection(now));
    }

    private Reply validation(JSONObject body, Instant now) {
        if (body.optBoolean("active")) {
            if (!running(now)) throw new ApiError(409, "connection_not_ready", "Inicie a sincronização antes da sessão de testes.");
            if (!body.optBoolean("parkedAndPresent")) throw new ApiError(422, "presence_required", "Confirme sua presença junto ao carro estacionado.");
            validationEnd = now.plus(VALIDATION);
        } else {
            validationEnd = null;
        }
        return Reply.ok(connection(now));
    }

    private Reply foreground(JSONObject body, Instant now) {
        // The app on screen renews a pilot lease; leaving the screen lets it run out.
        if (body.optBoolean("active") && running(now) && syncMode.equals("pilot")) leaseEnd = now.plus(LEASE);
        return Reply.ok(connection(now));
    }

    // ---- remote commands ----------------------------------------------------------------------

    private static String commandState(Command c, Instant now) {
        long ms = Duration.between(c.issuedAt, now).toMillis();
        if (ms < 1000) return "requested";
        if (c.refusal != null) return ms < 3000 ? "sent" : "rejected";
        if (ms < 2000) return "sent";
        if (ms < 4000) return "accepted";
        return "observed";
    }

    private static JSONObject receipt(Command c, Instant now) {
        String state = commandState(c, now);
        JSONObject json = new JSONObject().put("commandId", c.id).put("requestId", c.requestId).put("action", c.action)
            .put("state", state).put("issuedAt", c.issuedAt.toString());
        if (state.equals("accepted") || state.equals("observed")) json.put("acceptedAt", c.issuedAt.plusSeconds(2).toString());
        if (state.equals("observed")) json.put("completedAt", c.issuedAt.plusSeconds(4).toString()).put("resultCode", "car_confirmed");
        if (state.equals("rejected")) {
            json.put("completedAt", c.issuedAt.plusSeconds(3).toString()).put("resultCode", c.refusal).put("reason", c.reason);
        }
        return json;
    }

    private Reply command(JSONObject body, Instant now) {
        String requestId = body.optString("requestId");
        try {
            UUID.fromString(requestId);
        } catch (IllegalArgumentException e) {
            throw new ApiError(422, "invalid_request", "requestId deve ser um UUID.");
        }
        // Idempotent per requestId: a repeat gets the current receipt of the first request.
        for (Command c : commands) {
            if (c.requestId.equals(requestId)) return Reply.ok(receipt(c, now));
        }
        String action = body.optString("action");
        if (!body.optBoolean("confirmed")) throw new ApiError(422, "confirmation_required", "Confirme a ação antes de enviar.");
        if (!CONTROLS.contains(action)) throw new ApiError(422, "unsupported_control", "Função indisponível.");
        if (selected == null || !running(now)) throw new ApiError(409, "connection_not_ready", "Não foi possível acessar o carro. Confira a conexão.");
        if (validationEnd != null && !validationEnd.isAfter(now)) throw new ApiError(409, "validation_expired", "A sessão de testes terminou.");
        Command c = new Command();
        if (action.equals("climate_temperature")) {
            double t = body.optDouble("temperatureC", Double.NaN);
            if (!(t >= 16 && t <= 30 && t * 2 % 1 == 0)) throw new ApiError(422, "invalid_temperature", "O ajuste não é permitido pelo veículo.");
            c.temperatureC = t;
        }
        if (action.startsWith("seat_")) {
            Object level = body.opt("level");
            if (!(level instanceof Integer l) || l < 0 || l > 3) throw new ApiError(422, "invalid_level", "O ajuste não é permitido pelo veículo.");
            c.level = l;
        }
        if (commands.stream().anyMatch(x -> Set.of("requested", "sent", "accepted").contains(commandState(x, now)))) {
            throw new ApiError(409, "control_busy", "Aguarde o resultado da ação anterior.");
        }
        if (action.equals("stop_charging") && !"charging".equals(readings.get("vehicle.charging.state").value)) {
            c.refusal = "car_refused_not_charging";
            c.reason = "O carro não está carregando.";
        }
        c.seq = ++seq;
        c.id = UUID.randomUUID().toString();
        c.requestId = requestId;
        c.action = action;
        c.issuedAt = now;
        commands.add(c);
        return Reply.json(202, receipt(c, now));
    }

    private void applyCommand(Command c, Instant at) {
        switch (c.action) {
            case "lock" -> set("vehicle.locks.state", "locked", at);
            case "unlock" -> {
                set("vehicle.locks.state", "unlocked", at);
                notice(at, "carlinko_cloud", "unlocked", "Carro destravado", "Destravado pelo JConnect.", null, null);
            }
            case "tailgate_open" -> {
                set("vehicle.doors.tailgate.open", true, at);
                notice(at, "carlinko_cloud", "door_open", "Porta-malas aberto", "Aberto pelo JConnect.", null, null);
            }
            case "tailgate_close" -> set("vehicle.doors.tailgate.open", false, at);
            case "climate_on" -> set("vehicle.climate.on", true, at);
            case "climate_off" -> set("vehicle.climate.on", false, at);
            case "climate_temperature" -> set("vehicle.climate.target_temperature", c.temperatureC, at);
            case "windows_open", "windows_close", "windows_vent" -> {
                String state = c.action.equals("windows_open") ? "open" : c.action.equals("windows_vent") ? "vent" : "closed";
                for (String p : POSITIONS) set("vehicle.windows." + p + ".state", state, at);
            }
            case "sunroof_open" -> set("vehicle.sunroof.state", "open", at);
            case "sunroof_close" -> set("vehicle.sunroof.state", "closed", at);
            case "sunroof_tilt" -> set("vehicle.sunroof.state", "tilted", at);
            case "defrost_on" -> set("vehicle.climate.defrost", true, at);
            case "defrost_off" -> set("vehicle.climate.defrost", false, at);
            case "seat_heat_left", "seat_heat_right", "seat_vent_left", "seat_vent_right" -> set("vehicle.climate." + c.action, c.level, at);
            case "stop_charging" -> {
                set("vehicle.charging.state", "canceled", at);
                notice(at, "carlinko_cloud", "charging_stopped", "Recarga interrompida", "Interrompida pelo JConnect.", null, null);
            }
            default -> { } // find_car: lights and horn, nothing to read back
        }
    }

    private Reply commandHistory(Req r, Instant now) {
        List<Command> sorted = new ArrayList<>(commands);
        sorted.sort(Comparator.comparingLong((Command c) -> c.seq).reversed());
        return Reply.ok(page(sorted, c -> c.id, c -> receipt(c, now), r.query().get("cursor"), limit(r, 20, 50), "items"));
    }

    // ---- location -----------------------------------------------------------------------------

    private JSONObject location(Instant now) {
        JSONObject json = new JSONObject().put("enabled", locationEnabled);
        if (!locationEnabled || selected == null) return json;
        int h = Math.floorMod(id.hashCode(), 200) - 100;
        Instant reported = lastPollAt != null && lastPollAt.isAfter(locationSince) ? lastPollAt : locationSince;
        return json.put("position", new JSONObject()
            .put("latitude", Math.round((-23.561414 + h / 10000.0) * 1e6) / 1e6)
            .put("longitude", Math.round((-46.655881 - h / 10000.0) * 1e6) / 1e6)
            .put("reportedAt", reported.toString())
            .put("observedAt", now.toString())
            .put("ageSeconds", Math.max(0, Duration.between(reported, now).getSeconds())));
    }

    // ---- push preferences (per device) ----------------------------------------------------------

    private static JSONObject pushPreferences(Device device) {
        return new JSONObject().put("pushEnabled", true).put("types", new JSONObject(device.pushTypes));
    }

    private static Reply updatePushPreferences(Device device, JSONObject body) {
        JSONObject types = body.optJSONObject("types");
        if (types == null) throw new ApiError(422, "invalid_push_preferences", "Envie \"types\" com valores verdadeiro/falso.");
        for (String key : types.keySet()) {
            if (!PUSH_TYPES.contains(key) || !(types.get(key) instanceof Boolean)) {
                throw new ApiError(422, "invalid_push_preferences", "Tipo de aviso inválido: " + key + ".");
            }
        }
        for (String key : types.keySet()) device.pushTypes.put(key, types.getBoolean(key));
        return Reply.ok(pushPreferences(device));
    }

    // ---- charging -----------------------------------------------------------------------------

    private JSONObject chargingSettings() {
        return new JSONObject().put("targetSoc", targetSoc).put("batterySchedule", new JSONObject().put("enabled", scheduleEnabled)
            .put("hour", scheduleHour).put("minute", scheduleMinute).put("weekdays", new JSONArray(scheduleWeekdays))
            .put("durationMinutes", scheduleDuration));
    }

    /** The car reads the value back only while the cloud connection has a selected car. */
    private JSONObject writeResult() {
        return new JSONObject().put("readback", selected != null ? "matched" : "unavailable").put("settings", chargingSettings());
    }

    private static void requireConfirmed(JSONObject body) {
        if (!body.optBoolean("confirmed")) throw new ApiError(422, "confirmation_required", "Confirme a alteração antes de enviar.");
    }

    private Reply chargingLimit(JSONObject body) {
        requireConfirmed(body);
        int soc = body.optInt("targetSoc", -1);
        if (soc != 80 && soc != 90 && soc != 100) throw new ApiError(422, "invalid_target_soc", "Limite de carga deve ser 80, 90 ou 100%.");
        targetSoc = soc;
        return Reply.ok(writeResult());
    }

    private static TreeSet<Integer> weekdays(JSONObject body) {
        JSONArray days = body.optJSONArray("weekdays");
        TreeSet<Integer> set = new TreeSet<>();
        if (days != null) {
            for (int i = 0; i < days.length(); i++) {
                int day = days.optInt(i, 0);
                if (day < 1 || day > 7) return new TreeSet<>();
                set.add(day);
            }
        }
        return set;
    }

    private static boolean validTime(JSONObject body) {
        int hour = body.optInt("hour", -1), minute = body.optInt("minute", -1);
        return hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59;
    }

    private Reply chargingSchedule(JSONObject body) {
        requireConfirmed(body);
        TreeSet<Integer> days = weekdays(body);
        int duration = body.optInt("durationMinutes", -1);
        if (!validTime(body) || days.isEmpty() || duration < 60 || duration > 1440 || duration % 60 != 0 || !body.has("enabled")) {
            throw new ApiError(422, "invalid_schedule", "Agendamento de carga inválido.");
        }
        scheduleEnabled = body.optBoolean("enabled");
        scheduleHour = body.getInt("hour");
        scheduleMinute = body.getInt("minute");
        scheduleWeekdays = days;
        scheduleDuration = duration;
        return Reply.ok(writeResult());
    }

    private record Session(Instant start, Instant end, int initialSoc, int finalSoc, boolean interrupted) {}

    /** Past charging sessions computed from the calendar: every third evening over the last 60 days. */
    private List<Session> chargingSessions(Instant now) {
        List<Session> list = new ArrayList<>();
        LocalDate today = now.atZone(ZONE).toLocalDate();
        for (int d = 1; d <= 60; d++) {
            LocalDate date = today.minusDays(d);
            long day = date.toEpochDay();
            if (day % 3 != 0) continue;
            Instant start = date.atTime(22, (int) (day % 4) * 5).atZone(ZONE).toInstant();
            int minutes = 180 + (int) (day % 5) * 20;
            boolean interrupted = day % 7 == 0;
            int initial = 20 + (int) (day % 30);
            int gained = interrupted ? minutes / 6 : minutes / 3;
            list.add(new Session(start, start.plus(Duration.ofMinutes(minutes)), initial, Math.min(100, initial + gained), interrupted));
        }
        return list;
    }

    private Double energy(Session s) {
        return usableCapacityKwh == null ? null : Math.round(usableCapacityKwh * (s.finalSoc() - s.initialSoc()) / 100.0 * 100) / 100.0;
    }

    private Double cost(Session s) {
        Double kwh = energy(s);
        return kwh == null || tariffBrlPerKwh == null ? null : Math.round(kwh * tariffBrlPerKwh * 100) / 100.0;
    }

    private static Object orNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    private JSONObject chargingSessionJson(Session s) {
        return new JSONObject().put("startedAt", s.start().toString()).put("endedAt", s.end().toString())
            .put("durationSeconds", Duration.between(s.start(), s.end()).getSeconds()).put("initialSoc", s.initialSoc())
            .put("finalSoc", s.finalSoc()).put("estimatedEnergyKwh", orNull(energy(s))).put("estimatedCostBrl", orNull(cost(s)))
            .put("interrupted", s.interrupted()).put("estimated", true);
    }

    private JSONObject chargingSummary(Req r, Instant now) {
        YearMonth month;
        try {
            month = YearMonth.parse(String.valueOf(r.query().get("month")));
        } catch (DateTimeParseException e) {
            throw new ApiError(400, "invalid_month", "Informe month no formato AAAA-MM.");
        }
        int count = 0;
        double kwh = 0, brl = 0;
        for (Session s : chargingSessions(now)) {
            if (!YearMonth.from(s.start().atZone(ZONE)).equals(month)) continue;
            count++;
            if (energy(s) != null) kwh += energy(s);
            if (cost(s) != null) brl += cost(s);
        }
        return new JSONObject().put("totalSessions", count)
            .put("estimatedEnergyKwh", usableCapacityKwh == null ? JSONObject.NULL : Math.round(kwh * 100) / 100.0)
            .put("estimatedCostBrl", usableCapacityKwh == null || tariffBrlPerKwh == null ? JSONObject.NULL : Math.round(brl * 100) / 100.0);
    }

    private JSONObject chargingPreferences() {
        return new JSONObject().put("usableCapacityKwh", orNull(usableCapacityKwh)).put("tariffBrlPerKwh", orNull(tariffBrlPerKwh));
    }

    private Reply updateChargingPreferences(JSONObject body) {
        Double capacity = body.isNull("usableCapacityKwh") ? null : body.optDouble("usableCapacityKwh", Double.NaN);
        Double tariff = body.isNull("tariffBrlPerKwh") ? null : body.optDouble("tariffBrlPerKwh", Double.NaN);
        if (capacity != null && !(capacity > 0 && capacity <= 200) || tariff != null && !(tariff >= 0 && tariff <= 20)) {
            throw new ApiError(422, "invalid_preferences", "Capacidade (até 200 kWh) ou tarifa (até R$ 20/kWh) inválida.");
        }
        usableCapacityKwh = capacity;
        tariffBrlPerKwh = tariff;
        return Reply.ok(chargingPreferences());
    }

    // ---- climate schedules --------------------------------------------------------------------

    private JSONObject climateJson(Climate c, Instant now) {
        JSONObject json = new JSONObject().put("id", c.id).put("hour", c.hour).put("minute", c.minute)
            .put("weekdays", new JSONArray(c.weekdays)).put("temperatureC", orNull(c.temperatureC)).put("active", c.active)
            .put("createdAt", c.createdAt.toString()).put("warning", CLIMATE_WARNING);
        if (c.active) {
            LocalDate date = now.atZone(ZONE).toLocalDate();
            for (int d = 0; d <= 7; d++, date = date.plusDays(1)) {
                Instant run = date.atTime(c.hour, c.minute).atZone(ZONE).toInstant();
                if (c.weekdays.contains(date.getDayOfWeek().getValue()) && run.isAfter(now)) {
                    json.put("nextRunAt", run.toString());
                    break;
                }
            }
        }
        return json;
    }

    private Reply saveClimate(Climate existing, JSONObject body, Instant now) {
        requireConfirmed(body);
        TreeSet<Integer> days = weekdays(body);
        if (!validTime(body) || days.isEmpty() || !(body.opt("active") instanceof Boolean)) {
            throw new ApiError(422, "invalid_schedule", "Agendamento de clima inválido.");
        }
        Double temperature = body.isNull("temperatureC") ? null : body.optDouble("temperatureC", Double.NaN);
        boolean preserved = existing != null && Objects.equals(existing.temperatureC, temperature);
        if (!preserved && (temperature == null || !(temperature >= 16 && temperature <= 30 && temperature * 2 % 1 == 0))) {
            throw new ApiError(422, "invalid_temperature", "A temperatura deve estar entre 16 e 30 °C, em passos de 0,5.");
        }
        Climate c = existing;
        if (c == null) {
            if (climates.size() >= 8) throw new ApiError(409, "schedule_limit", "Limite de 8 agendamentos atingido.");
            c = new Climate();
            c.id = UUID.randomUUID().toString();
            c.createdAt = now.truncatedTo(ChronoUnit.SECONDS);
            c.scannedUntil = now;
            climates.put(c.id, c);
        }
        c.hour = body.getInt("hour");
        c.minute = body.getInt("minute");
        c.weekdays = days;
        c.temperatureC = temperature;
        c.active = body.getBoolean("active");
        return Reply.json(existing == null ? 201 : 200, climateJson(c, now));
    }
}
