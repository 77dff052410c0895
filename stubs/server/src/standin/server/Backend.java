/*
 * Stand-in for the car maker's backend (api.companion.example): a local in-memory test server,
 * not the real thing. It commands no car. This file keeps accounts, account sessions, pairings,
 * devices and signed device sessions, checks every signature the app makes, and hands vehicle
 * calls to Vehicle. Test hooks live under /_standin/ (plain JSON, no auth).
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import standin.server.Http.ApiError;
import standin.server.Http.Reply;
import standin.server.Http.Req;

/**
 * One synchronized handle method takes each request and holds the lock for the whole call, so
 * every in-memory map is read and changed by one request at a time. It checks routes in order:
 * /_standin/ hooks, then /health, then exact method-and-path routes, then pairing, devices/me and
 * vehicle paths, and answers 404 otherwise. The calls build on each other: register, then login
 * for an AccountSession token, then claim a pairing with that token, then confirm it through the
 * hook, which creates the Device. After that a challenge is removed when a session uses it, and
 * the signed device session it yields authorizes device and vehicle calls, each nonce accepted
 * once per session.
 */
final class Backend {
    /**
     * The status GET /v1/pairings/{id} gives once the car confirmed: the controller's pairing poll
     * (CompanionController.kt, PollPairing.kt) ends on "completed", "expired" or "revoked".
     */
    static final String PAIRING_CONFIRMED = System.getProperty("standin.pairingConfirmedStatus", "completed");
    private static final Duration ACCOUNT_SESSION_TTL = Duration.ofDays(30);
    private static final Duration DEVICE_SESSION_TTL = Duration.ofMinutes(10);
    private static final Duration CHALLENGE_TTL = Duration.ofSeconds(60);
    private static final Duration PAIRING_TTL = Duration.ofMinutes(15);
    private static final Duration TRIAL = Duration.ofDays(14);
    private static final Duration CLOCK_SKEW = Duration.ofMinutes(5);

    static final class Account {
        String id, displayName, email, salt, passwordHash;
        Instant trialEndsAt;
        final List<Instant> failedLogins = new ArrayList<>();
    }

    record AccountSession(String id, String token, String accountId, Instant expiresAt) {}

    static final class Pairing {
        String id, vehicleId, secret, status = "pending", accountId, publicKey, keyId, deviceName, deviceId;
        Instant expiresAt;
    }

    static final class Device {
        String id, vehicleId, accountId, keyId, displayName, role, pushToken;
        PublicKey key;
        Instant pairedAt, lastSeenAt, lastPushTest;
        boolean revoked;
        final Map<String, Boolean> pushTypes = new LinkedHashMap<>();
    }

    record Challenge(String id, String nonce, String keyId, String expiresAt, String deviceId, Instant expires) {}

    static final class DeviceSession {
        String id, token, vehicleId, deviceId;
        Instant expiresAt;
        final Set<String> nonces = new HashSet<>();
    }

    private final UpdateHost updates;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, AccountSession> accountSessions = new HashMap<>();
    private final Map<String, Pairing> pairings = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Map<String, DeviceSession> deviceSessions = new HashMap<>();
    private final Map<String, Vehicle> vehicles = new LinkedHashMap<>();

    Backend(UpdateHost updates) {
        this.updates = updates;
    }

    synchronized Reply handle(Req r) {
        Instant now = Instant.now();
        String[] s = r.segments();
        if (s.length > 0 && s[0].equals("_standin")) return hook(r, s, now);
        if (r.path.equals("/health") && r.method.equals("GET")) return Reply.ok(new JSONObject().put("status", "ok"));
        String route = r.method + " " + r.path;
        switch (route) {
            case "POST /v1/accounts": return register(r.json());
            case "POST /v1/account-sessions": return login(r.json(), now);
            case "GET /v1/account": return Reply.ok(accountJson(accountAuth(r, now)));
            case "DELETE /v1/account-sessions/current": {
                accountAuth(r, now);
                accountSessions.remove(authParts(r, "AccountSession")[0]);
                return Reply.ok(new JSONObject().put("loggedOut", true));
            }
            case "POST /v1/account/trial": {
                Account account = accountAuth(r, now);
                if (account.trialEndsAt != null) {
                    throw new ApiError(409, "trial_already_used", "O teste gratuito desta conta já foi utilizado.");
                }
                account.trialEndsAt = now.plus(TRIAL).truncatedTo(ChronoUnit.SECONDS);
                return Reply.ok(accessJson(account, now));
            }
            case "GET /v1/account/entitlements": return Reply.ok(accessJson(accountAuth(r, now), now));
            case "POST /v1/sessions/challenges": return challenge(r.json(), now);
            case "POST /v1/sessions": return session(r.json(), now);
            default: break;
        }
        if (s.length == 4 && s[0].equals("v1") && s[1].equals("pairings") && s[3].equals("claim") && r.method.equals("POST")) {
            return claim(accountAuth(r, now), pairing(s[2]), r.json(), now);
        }
        if (s.length == 3 && s[0].equals("v1") && s[1].equals("pairings") && r.method.equals("GET")) {
            Pairing p = pairing(s[2]);
            return Reply.ok(new JSONObject().put("status", pairingStatus(p, now)).put("expiresAt", p.expiresAt.toString()));
        }
        if (s.length == 4 && s[0].equals("v1") && s[1].equals("devices") && s[2].equals("me")) {
            return deviceMe(r, s[3], deviceAuth(r, now), now);
        }
        if (s.length >= 4 && s[0].equals("v1") && s[1].equals("vehicles")) {
            DeviceSession session = deviceAuth(r, now);
            if (!s[2].equals(session.vehicleId)) {
                throw new ApiError(403, "vehicle_mismatch", "A sessão não pertence a este veículo.");
            }
            Vehicle vehicle = vehicles.get(session.vehicleId);
            if (vehicle == null) throw new ApiError(404, "vehicle_not_found", "Veículo não encontrado.");
            Device caller = devices.get(session.deviceId);
            String rest = String.join("/", Arrays.copyOfRange(s, 3, s.length));
            if (rest.equals("devices") && r.method.equals("GET")) return Reply.ok(devicesJson(vehicle, caller));
            if (s.length == 5 && s[3].equals("devices") && r.method.equals("DELETE")) return revoke(vehicle, caller, s[4]);
            return vehicle.handle(r, rest, caller, now);
        }
        throw new ApiError(404, "not_found", "Rota inexistente: " + route);
    }

    // ---- accounts ---------------------------------------------------------------------------

    private Reply register(JSONObject body) {
        String name = body.optString("displayName").trim();
        String email = body.optString("email").trim();
        String password = body.optString("password");
        if (name.isEmpty() || name.length() > 80) throw new ApiError(422, "invalid_display_name", "Informe seu nome.");
        if (!email.matches("[^@\\s]+@[^@\\s]+") || email.length() > 254) throw new ApiError(422, "invalid_email", "Informe um e-mail válido.");
        if (password.length() < 10 || password.length() > 128) {
            throw new ApiError(422, "invalid_password", "A senha deve ter de 10 a 128 caracteres.");
        }
        if (findAccount(email) != null) throw new ApiError(409, "email_already_registered", "Este e-mail já possui conta.");
        Account account = new Account();
        account.id = UUID.randomUUID().toString();
        account.displayName = name;
        account.email = email;
        account.salt = Http.token(16);
        account.passwordHash = Http.sha256Hex(account.salt + password);
        accounts.put(account.id, account);
        return Reply.json(201, accountJson(account));
    }

    private Reply login(JSONObject body, Instant now) {
        String email = body.optString("email").trim();
        Account account = findAccount(email);
        if (account != null) {
            account.failedLogins.removeIf(at -> at.isBefore(now.minus(Duration.ofMinutes(5))));
            if (account.failedLogins.size() >= 5) {
                throw new ApiError(429, "rate_limit_exceeded", "Muitas tentativas. Aguarde alguns minutos.");
            }
        }
        if (account == null || !MessageDigest.isEqual(
            Http.sha256Hex(account.salt + body.optString("password")).getBytes(StandardCharsets.UTF_8),
            account.passwordHash.getBytes(StandardCharsets.UTF_8))) {
            if (account != null) account.failedLogins.add(now);
            // 400, not 401: the JVM host drops the body of a 401 answer to a streamed POST, and the app reads the code.
            throw new ApiError(400, "invalid_credentials", "E-mail ou senha inválidos.");
        }
        account.failedLogins.clear();
        AccountSession session = new AccountSession(UUID.randomUUID().toString(), Http.token(32), account.id,
            now.plus(ACCOUNT_SESSION_TTL).truncatedTo(ChronoUnit.SECONDS));
        accountSessions.put(session.id(), session);
        return Reply.json(201, new JSONObject()
            .put("sessionId", session.id())
            .put("accessToken", session.token())
            .put("expiresAt", session.expiresAt().toString())
            .put("account", accountJson(account)));
    }

    private Account findAccount(String email) {
        return accounts.values().stream().filter(a -> a.email.equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }

    private static JSONObject accountJson(Account a) {
        return new JSONObject().put("accountId", a.id).put("displayName", a.displayName).put("email", a.email)
            .put("plan", a.trialEndsAt != null && a.trialEndsAt.isAfter(Instant.now()) ? "TRIAL" : "FREE");
    }

    /** The stand-in grants nothing paid: FREE, or a 14-day TRIAL once per account. */
    private static JSONObject accessJson(Account a, Instant now) {
        JSONObject json = new JSONObject();
        if (a.trialEndsAt == null) return json.put("plan", "FREE").put("state", "FREE");
        boolean active = a.trialEndsAt.isAfter(now);
        return json.put("plan", active ? "TRIAL" : "FREE").put("state", active ? "TRIAL_ACTIVE" : "TRIAL_EXPIRED")
            .put("trialEndsAt", a.trialEndsAt.toString());
    }

    private static String[] authParts(Req r, String scheme) {
        String header = r.header("Authorization");
        String prefix = scheme + " ";
        if (header == null || !header.startsWith(prefix) || header.indexOf('.') < 0) {
            throw new ApiError(401, "unauthorized", "Autenticação ausente ou inválida.");
        }
        String value = header.substring(prefix.length());
        int dot = value.indexOf('.');
        return new String[] {value.substring(0, dot), value.substring(dot + 1)};
    }

    private Account accountAuth(Req r, Instant now) {
        String[] parts = authParts(r, "AccountSession");
        AccountSession session = accountSessions.get(parts[0]);
        if (session == null || !tokenEquals(session.token(), parts[1])) {
            throw new ApiError(401, "invalid_session", "Sessão da conta inválida. Entre novamente.");
        }
        if (!session.expiresAt().isAfter(now)) {
            accountSessions.remove(session.id());
            throw new ApiError(401, "session_expired", "Sessão da conta expirada. Entre novamente.");
        }
        Account account = accounts.get(session.accountId());
        if (account == null) throw new ApiError(401, "invalid_session", "Conta inexistente.");
        return account;
    }

    private static boolean tokenEquals(String a, String b) {
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    // ---- pairing ----------------------------------------------------------------------------

    private Pairing pairing(String id) {
        Pairing p = pairings.get(id);
        if (p == null) throw new ApiError(404, "pairing_not_found", "Convite não encontrado.");
        return p;
    }

    private String pairingStatus(Pairing p, Instant now) {
        if (p.status.equals("confirmed")) {
            Device device = devices.get(p.deviceId);
            return device != null && device.revoked ? "revoked" : PAIRING_CONFIRMED;
        }
        return p.expiresAt.isAfter(now) ? p.status : "expired";
    }

    private Reply claim(Account account, Pairing p, JSONObject body, Instant now) {
        String publicKey = body.optString("companionPublicKey");
        if (p.status.equals("confirmed")) {
            if (account.id.equals(p.accountId) && publicKey.equals(p.publicKey)) {
                return Reply.ok(new JSONObject().put("status", pairingStatus(p, now)).put("expiresAt", p.expiresAt.toString()));
            }
            throw new ApiError(409, "pairing_already_claimed", "Este convite já foi usado.");
        }
        if (!p.expiresAt.isAfter(now)) throw new ApiError(410, "pairing_expired", "O convite expirou.");
        if (!tokenEquals(p.secret, body.optString("qrPayload"))) {
            throw new ApiError(422, "invalid_pairing_secret", "Convite inválido. Confira o código da central.");
        }
        if (p.accountId != null && !p.accountId.equals(account.id)) {
            throw new ApiError(409, "pairing_already_claimed", "Este convite já foi usado por outra conta.");
        }
        PublicKey key = decodeKey(publicKey);
        String name = body.optString("deviceName").trim();
        p.accountId = account.id;
        p.publicKey = publicKey;
        p.keyId = Http.sha256Hex(key.getEncoded());
        p.deviceName = name.isEmpty() ? "Celular Android" : name.substring(0, Math.min(80, name.length()));
        p.status = "claimed";
        return Reply.ok(new JSONObject().put("status", p.status).put("expiresAt", p.expiresAt.toString()));
    }

    static PublicKey decodeKey(String base64) {
        try {
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
            if (((ECPublicKey) key).getParams().getCurve().getField().getFieldSize() != 256) throw new GeneralSecurityException("not P-256");
            return key;
        } catch (GeneralSecurityException | IllegalArgumentException | ClassCastException e) {
            throw new ApiError(422, "invalid_public_key", "Chave pública inválida: esperado EC P-256 X.509 em Base64.");
        }
    }

    private Vehicle vehicleFor(String vehicleId, String ownerAccountId, Instant now) {
        String id = vehicleId == null || vehicleId.isBlank() ? UUID.randomUUID().toString() : vehicleId;
        Vehicle vehicle = vehicles.computeIfAbsent(id, key -> new Vehicle(key, now));
        if (vehicle.ownerAccountId == null) vehicle.ownerAccountId = ownerAccountId;
        return vehicle;
    }

    private Device registerDevice(String accountId, Vehicle vehicle, String publicKey, String displayName, Instant now) {
        PublicKey key = decodeKey(publicKey);
        String keyId = Http.sha256Hex(key.getEncoded());
        if (vehicle.ownerAccountId == null) vehicle.ownerAccountId = accountId;
        Device device = devices.values().stream()
            .filter(d -> !d.revoked && d.vehicleId.equals(vehicle.id) && d.keyId.equals(keyId)).findFirst().orElse(null);
        if (device == null) {
            device = new Device();
            device.id = UUID.randomUUID().toString();
            device.vehicleId = vehicle.id;
            device.keyId = keyId;
            device.key = key;
            device.pairedAt = now;
            for (String type : Vehicle.PUSH_TYPES) device.pushTypes.put(type, true);
            devices.put(device.id, device);
        }
        device.accountId = accountId;
        device.role = accountId.equals(vehicle.ownerAccountId) ? "owner" : "driver";
        device.displayName = displayName == null || displayName.isBlank() ? "Celular Android" : displayName.trim();
        return device;
    }

    // ---- device sessions and signatures -------------------------------------------------------

    private Reply challenge(JSONObject body, Instant now) {
        if (!"MOBILE".equals(body.optString("deviceType"))) {
            throw new ApiError(422, "unsupported_device_type", "Tipo de dispositivo não suportado.");
        }
        String vehicleId = body.optString("vehicleId");
        String keyId = body.optString("keyId");
        if (!vehicles.containsKey(vehicleId)) throw new ApiError(404, "vehicle_not_found", "Veículo não encontrado.");
        Device device = devices.values().stream()
            .filter(d -> !d.revoked && d.vehicleId.equals(vehicleId) && d.keyId.equals(keyId)).findFirst()
            .orElseThrow(() -> new ApiError(404, "device_not_found", "Este celular não está vinculado a este veículo."));
        challenges.values().removeIf(c -> !c.expires().isAfter(now));
        Instant expires = now.plus(CHALLENGE_TTL).truncatedTo(ChronoUnit.MILLIS);
        Challenge c = new Challenge(UUID.randomUUID().toString(), Http.token(32), keyId, expires.toString(), device.id, expires);
        challenges.put(c.id(), c);
        return Reply.json(201, new JSONObject().put("challengeId", c.id()).put("nonce", c.nonce()).put("keyId", c.keyId())
            .put("expiresAt", c.expiresAt()));
    }

    private Reply session(JSONObject body, Instant now) {
        Challenge c = challenges.remove(body.optString("challengeId"));
        if (c == null || !c.expires().isAfter(now)) {
            throw new ApiError(400, "challenge_invalid", "Desafio inexistente, já usado ou expirado.");
        }
        Device device = devices.get(c.deviceId());
        if (device == null || device.revoked) throw new ApiError(404, "device_not_found", "Este celular já foi desvinculado.");
        String canonical = String.join("\n", "vehicle-connect-session-v1", c.id(), Http.sha256Hex(c.nonce()), c.keyId(), c.expiresAt());
        if (!verify(device.key, canonical, body.optString("signature"))) {
            throw new ApiError(401, "invalid_signature", "Assinatura do desafio inválida.");
        }
        deviceSessions.values().removeIf(s -> !s.expiresAt.isAfter(now));
        DeviceSession session = new DeviceSession();
        session.id = UUID.randomUUID().toString();
        session.token = Http.token(32);
        session.vehicleId = device.vehicleId;
        session.deviceId = device.id;
        session.expiresAt = now.plus(DEVICE_SESSION_TTL).truncatedTo(ChronoUnit.SECONDS);
        deviceSessions.put(session.id, session);
        device.lastSeenAt = now;
        return Reply.json(201, new JSONObject().put("sessionId", session.id).put("accessToken", session.token)
            .put("vehicleId", session.vehicleId).put("deviceId", session.deviceId).put("expiresAt", session.expiresAt.toString()));
    }

    static boolean verify(PublicKey key, String canonical, String signatureBase64) {
        try {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(key);
            signature.update(canonical.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(signatureBase64));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /** Checks a signed call: session, device, timestamp, single-use nonce and the seven-line signature. */
    private DeviceSession deviceAuth(Req r, Instant now) {
        String[] parts = authParts(r, "DeviceSession");
        DeviceSession session = deviceSessions.get(parts[0]);
        if (session == null || !tokenEquals(session.token, parts[1])) {
            throw new ApiError(401, "invalid_session", "Sessão do dispositivo inválida.");
        }
        Device device = devices.get(session.deviceId);
        if (device == null || device.revoked) throw new ApiError(404, "device_not_found", "Este celular já foi desvinculado.");
        if (!session.expiresAt.isAfter(now)) throw new ApiError(401, "session_expired", "Sessão do dispositivo expirada.");
        String timestamp = r.header("X-VC-Timestamp");
        String nonce = r.header("X-VC-Nonce");
        String signature = r.header("X-VC-Signature");
        Instant at;
        try {
            at = Instant.parse(timestamp);
        } catch (RuntimeException e) {
            throw new ApiError(401, "invalid_timestamp", "X-VC-Timestamp ausente ou inválido.");
        }
        if (Duration.between(at, now).abs().compareTo(CLOCK_SKEW) > 0) {
            throw new ApiError(401, "stale_request", "Horário da requisição fora da janela aceita.");
        }
        if (nonce == null || !nonce.matches("[A-Za-z0-9_-]{16,128}")) throw new ApiError(401, "invalid_nonce", "X-VC-Nonce inválido.");
        if (session.nonces.contains(nonce)) throw new ApiError(401, "replayed_request", "Requisição repetida.");
        String canonical = String.join("\n", "vehicle-connect-request-v1", session.id, r.method, r.pathWithQuery(),
            Http.sha256Hex(r.body), timestamp, nonce);
        if (signature == null || !verify(device.key, canonical, signature)) {
            throw new ApiError(401, "invalid_signature", "Assinatura da requisição inválida.");
        }
        session.nonces.add(nonce);
        device.lastSeenAt = now;
        return session;
    }

    // ---- devices ------------------------------------------------------------------------------

    private JSONObject devicesJson(Vehicle vehicle, Device caller) {
        JSONArray list = new JSONArray();
        for (Device d : devices.values()) {
            if (d.revoked || !d.vehicleId.equals(vehicle.id)) continue;
            JSONObject item = new JSONObject().put("deviceId", d.id).put("displayName", d.displayName).put("role", d.role)
                .put("pairedAt", d.pairedAt.toString()).put("current", d.id.equals(caller.id));
            if (d.lastSeenAt != null) item.put("lastSeenAt", d.lastSeenAt.toString());
            list.put(item);
        }
        return new JSONObject().put("devices", list);
    }

    private Reply revoke(Vehicle vehicle, Device caller, String deviceId) {
        Device target = devices.get(deviceId);
        // Not "device_not_found": the app reads that code as "this phone was unlinked".
        if (target == null || !target.vehicleId.equals(vehicle.id)) throw new ApiError(404, "not_found", "Dispositivo não encontrado.");
        if (target != caller && !"owner".equals(caller.role)) {
            throw new ApiError(403, "owner_required", "Somente o proprietário pode remover outro celular.");
        }
        if (!target.revoked) {
            target.revoked = true;
            target.pushToken = null;
            // Its sessions stay known so that they, like new challenges, answer device_not_found.
            challenges.values().removeIf(c -> c.deviceId().equals(target.id));
        }
        return Reply.ok(new JSONObject().put("revoked", true).put("deviceId", target.id));
    }

    private Reply deviceMe(Req r, String resource, DeviceSession session, Instant now) {
        Device device = devices.get(session.deviceId);
        switch (r.method + " " + resource) {
            case "PUT push-token": {
                JSONObject body = r.json();
                String token = body.optString("token").trim();
                if (!"android".equals(body.optString("platform")) || token.isEmpty() || token.length() > 4096) {
                    throw new ApiError(422, "invalid_push_token", "Token de push inválido.");
                }
                device.pushToken = token;
                return Reply.ok(new JSONObject().put("registered", true));
            }
            case "DELETE push-token":
                device.pushToken = null;
                return Reply.ok(new JSONObject().put("removed", true));
            case "POST push-test": {
                if (device.lastPushTest != null && device.lastPushTest.isAfter(now.minusSeconds(60))) {
                    throw new ApiError(429, "rate_limited", "Aguarde um minuto antes de testar de novo.");
                }
                device.lastPushTest = now;
                // The stand-in delivers nothing: it only says whether a test would be queued.
                return Reply.ok(new JSONObject().put("pushEnabled", true).put("queued", device.pushToken != null));
            }
            default:
                throw new ApiError(404, "not_found", "Rota inexistente: " + r.method + " " + r.path);
        }
    }

    // ---- test hooks -------------------------------------------------------------------------

    private Reply hook(Req r, String[] s, Instant now) {
        String route = r.method + " " + r.path;
        if (route.equals("POST /_standin/reset")) {
            accounts.clear();
            accountSessions.clear();
            pairings.clear();
            devices.clear();
            challenges.clear();
            deviceSessions.clear();
            vehicles.clear();
            updates.reset();
            return Reply.ok(new JSONObject().put("reset", true));
        }
        if (route.equals("PUT /_standin/update")) {
            JSONObject body = r.json();
            return Reply.ok(updates.offer(body.optLong("versionCode", -1), Http.text(body, "versionName"),
                body.isNull("signerSha256") ? UpdateHost.DEFAULT_SIGNER : body.optString("signerSha256")));
        }
        if (route.equals("POST /_standin/pairings")) {
            JSONObject body = r.json();
            String accountId = Http.text(body, "accountId");
            if (accountId != null && !accounts.containsKey(accountId)) throw new ApiError(404, "account_not_found", "Conta inexistente.");
            Vehicle vehicle = vehicleFor(Http.text(body, "vehicleId"), accountId, now);
            Pairing p = new Pairing();
            p.id = UUID.randomUUID().toString();
            p.vehicleId = vehicle.id;
            p.secret = Http.token(24);
            p.expiresAt = now.plus(PAIRING_TTL).truncatedTo(ChronoUnit.SECONDS);
            pairings.put(p.id, p);
            return Reply.json(201, new JSONObject().put("pairingId", p.id).put("vehicleId", p.vehicleId).put("secret", p.secret)
                .put("expiresAt", p.expiresAt.toString()));
        }
        if (s.length == 4 && s[1].equals("pairings") && s[3].equals("confirm") && r.method.equals("POST")) {
            Pairing p = pairing(s[2]);
            if (!p.status.equals("confirmed")) {
                if (!p.expiresAt.isAfter(now)) throw new ApiError(410, "pairing_expired", "O convite expirou.");
                if (!p.status.equals("claimed")) throw new ApiError(409, "pairing_not_claimed", "O convite ainda não foi aceito no celular.");
                Device device = registerDevice(p.accountId, vehicleFor(p.vehicleId, p.accountId, now), p.publicKey, p.deviceName, now);
                p.deviceId = device.id;
                p.status = "confirmed";
            }
            Device device = devices.get(p.deviceId);
            return Reply.ok(new JSONObject().put("pairingId", p.id).put("status", pairingStatus(p, now)).put("vehicleId", p.vehicleId)
                .put("deviceId", device.id).put("keyId", device.keyId));
        }
        if (route.equals("POST /_standin/devices")) {
            JSONObject body = r.json();
            String accountId = body.optString("accountId");
            if (!accounts.containsKey(accountId)) throw new ApiError(404, "account_not_found", "Conta inexistente.");
            Vehicle vehicle = vehicleFor(Http.text(body, "vehicleId"), accountId, now);
            Device device = registerDevice(accountId, vehicle, body.optString("publicKey"), body.optString("displayName"), now);
            return Reply.json(201, new JSONObject().put("vehicleId", vehicle.id).put("deviceId", device.id).put("keyId", device.keyId));
        }
        throw new ApiError(404, "not_found", "Gancho inexistente: " + route);
    }
}
