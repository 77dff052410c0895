/*
 * Wraps a JSON-over-HTTP backend for a companion app. Account calls pass the `AccountSession`
 * authorization, and pairing claims tie a local `DeviceIdentity` key to a vehicle.
 * `establishSession` trades a signed challenge for a `CompanionDeviceSession`, which every vehicle
 * call needs. Vehicle calls go through `signedRequest`, which signs method, path, body hash,
 * timestamp and nonce. `request` and `signedResponse` both end in `response`, which opens a fresh
 * `HttpURLConnection`, throws `ApiFailure` on any non-2xx status, and returns the body that the
 * `to…` extension parsers turn into result objects. The instance keeps only its constructor
 * settings, so calls share no state beyond them.
 */
package com.cydenia.vehicleconnect.companion

import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * `baseUrl` is joined directly with each path, which must start with "/". Both timeouts are in
 * milliseconds, and the read timeout is overridden for one request shape in `response`.
 */
class CompanionApi(
    private val baseUrl: String = "https://api.companion.example",
    private val connectTimeoutMillis: Int = 5_000,
    private val readTimeoutMillis: Int = 12_000,
) {
    /**
     * The parsed response is discarded, so the only outcome the caller sees is success or an
     * `ApiFailure` thrown from `response` on a non-2xx status.
     */
    fun register(displayName: String, email: String, password: String) {
        request(
            "POST",
            "/v1/accounts",
            JSONObject()
                .put("displayName", displayName)
                .put("email", email)
                .put("password", password)
                .toString(),
        )
    }

    fun login(email: String, password: String): AccountSession {
        val response = request(
            "POST",
            "/v1/account-sessions",
            JSONObject().put("email", email).put("password", password).toString(),
        )
        // Session fields come from the top level of the response and account fields from its
        // nested "account" object; any missing key makes `getString` throw a `JSONException`.
        return response.toAccountSession()
    }

    /**
     * Returns true only when "status" is exactly "ok". A missing field reads as "" and gives
     * false, but a non-2xx status throws instead of returning false.
     */
    fun health(): Boolean = request("GET", "/health").optString("status") == "ok"

    fun validate(session: AccountSession): AccountSession {
        // Keeps the session id, token and expiry from the given session and replaces only the four
        // account fields with the server's current values.
        val account = request("GET", "/v1/account", authorization = session.authorization())
        return session.copy(
            accountId = account.getString("accountId"),
            displayName = account.getString("displayName"),
            email = account.getString("email"),
            plan = account.getString("plan"),
        )
    }

    fun logout(session: AccountSession) {
        // Nothing is returned or cleared locally; the caller still holds the session object after
        // this call.
        request(
            "DELETE",
            "/v1/account-sessions/current",
            authorization = session.authorization(),
        )
    }

    fun startTrial(session: AccountSession): TrialResult {
        // The explicit "{}" body makes `response` send a JSON body with a Content-Type header,
        // which a null body would omit.
        val response = request(
            "POST",
            "/v1/account/trial",
            body = "{}",
            authorization = session.authorization(),
        )
        return response.toTrialResult()
    }

    fun access(session: AccountSession): TrialResult {
        val response = request(
            "GET",
            "/v1/account/entitlements",
            authorization = session.authorization(),
        )
        // Parses the same response shape as `startTrial`, so both return a `TrialResult`.
        return response.toTrialResult()
    }

    /**
     * A missing or blank "trialEndsAt" gives null; any other value must be ISO-8601, or
     * `Instant.parse` throws.
     */
    private fun JSONObject.toTrialResult(): TrialResult = TrialResult(
        plan = getString("plan"),
        state = getString("state"),
        trialEndsAt = optString("trialEndsAt").takeIf(String::isNotBlank)?.let(Instant::parse),
    )

    fun claim(
        invitation: PairingInvitation,
        account: AccountSession,
        deviceName: String,
    ): CompanionPairingStatus {
        // The claim uses the account's authorization and sends the invitation secret as
        // "qrPayload" along with this device's public key. The pairing id is placed straight into
        // the path.
        val response = request(
            method = "POST",
            path = "/v1/pairings/${invitation.pairingId}/claim",
            body = JSONObject()
                .put("qrPayload", invitation.secret)
                .put("companionPublicKey", DeviceIdentity.publicKeyBase64())
                .put("deviceName", deviceName)
                .toString(),
            authorization = account.authorization(),
        )
        return response.toPairingStatus()
    }

    fun pairingStatus(pairingId: String): CompanionPairingStatus =
        request("GET", "/v1/pairings/$pairingId").toPairingStatus()

    /**
     * Runs a two-step challenge and response. Neither request sets an Authorization header; the
     * only credential sent is the signature over the challenge fields.
     */
    fun establishSession(vehicleId: String): CompanionDeviceSession {
        val challenge = request(
            method = "POST",
            path = "/v1/sessions/challenges",
            body = JSONObject()
                .put("deviceType", "MOBILE")
                .put("keyId", DeviceIdentity.keyId())
                .put("vehicleId", vehicleId)
                .toString(),
        )
        // The signed text is a version tag, the challenge id, the SHA-256 hex of the nonce, the
        // key id echoed by the server, and the expiry, joined by "\n". Changing the order,
        // separator or tag changes the signed bytes.
        val canonical = listOf(
            "vehicle-connect-session-v1",
            challenge.getString("challengeId"),
            sha256Hex(challenge.getString("nonce")),
            challenge.getString("keyId"),
            challenge.getString("expiresAt"),
        ).joinToString("\n")
        // Only the challenge id and signature are posted; the nonce itself is never sent back.
        val response = request(
            method = "POST",
            path = "/v1/sessions",
            body = JSONObject()
                .put("challengeId", challenge.getString("challengeId"))
                .put("signature", DeviceIdentity.sign(canonical))
                .toString(),
        )
        // `vehicleId` is taken from the response rather than the argument, and every later vehicle
        // path is built from it.
        return CompanionDeviceSession(
            sessionId = response.getString("sessionId"),
            accessToken = response.getString("accessToken"),
            vehicleId = response.getString("vehicleId"),
            deviceId = response.getString("deviceId"),
            expiresAt = Instant.parse(response.getString("expiresAt")),
        )
    }

    fun presence(session: CompanionDeviceSession): PresenceResult {
        // Vehicle GETs pass an empty body, which is still hashed into the signature but not sent.
        val response = signedRequest(
            "GET",
            "/v1/vehicles/${session.vehicleId}/presence",
            body = "",
            session = session,
        )
        return PresenceResult(
            state = response.getString("state"),
            lastSeenAt = response.optString("lastSeenAt")
                .takeIf(String::isNotBlank)
                ?.let(Instant::parse),
        )
    }

    fun capabilities(session: CompanionDeviceSession): List<RemoteCapability> {
        val response = signedRequest(
            "GET",
            "/v1/vehicles/${session.vehicleId}/capabilities",
            body = "",
            session = session,
        )
        // `getJSONArray` throws if "capabilities" is absent. One element missing a required key
        // throws too, and the whole list is lost.
        val values = response.getJSONArray("capabilities")
        return buildList {
            for (index in 0 until values.length()) {
                val value = values.getJSONObject(index)
                add(RemoteCapability(
                    name = value.getString("name"),
                    state = value.getString("state"),
                    source = value.getString("source"),
                    readable = value.getBoolean("readable"),
                    commandable = value.getBoolean("commandable"),
                    detectedAt = Instant.parse(value.getString("detectedAt")),
                ))
            }
        }
    }

    fun state(session: CompanionDeviceSession): List<RemoteStateField> {
        val response = signedRequest(
            "GET", "/v1/vehicles/${session.vehicleId}/state", body = "", session = session,
        )
        val values = response.getJSONArray("fields")
        return buildList {
            for (index in 0 until values.length()) {
                val value = values.getJSONObject(index)
                add(RemoteStateField(
                    field = value.getString("field"),
                    value = value.get("value").toString(),
                    unit = value.optString("unit").takeIf(String::isNotBlank),
                    sampledAt = Instant.parse(value.getString("sampledAt")),
                    receivedAt = Instant.parse(value.getString("receivedAt")),
                    quality = value.getString("quality"),
                    freshness = value.getString("freshness"),
                    capability = value.getString("capability"),
                ))
            }
        }
    }

    fun history(
        session: CompanionDeviceSession,
        cursor: String? = null,
        limit: Int = 20,
    ): RemoteHistoryPage {
        // Rejects a limit outside 1..100 with `IllegalArgumentException` before any network call.
        require(limit in 1..100)
        val path = buildString {
            // The query string is part of the path, so it is included in the signed text. With
            // limit 50 and cursor "abc" the path is
            // "/v1/vehicles/{id}/history?limit=50&cursor=abc".
            append("/v1/vehicles/${session.vehicleId}/history?limit=$limit")
            cursor?.let { append("&cursor=$it") }
        }
        val response = signedRequest("GET", path, body = "", session = session)
        val values = response.getJSONArray("items")
        val items = buildList {
            for (index in 0 until values.length()) {
                val value = values.getJSONObject(index)
                add(RemoteHistoryItem(
                    sampleId = value.getString("sampleId"),
                    field = value.getString("field"),
                    value = value.get("value").toString(),
                    unit = value.optString("unit").takeIf(String::isNotBlank),
                    sampledAt = Instant.parse(value.getString("sampledAt")),
                    freshness = value.getString("freshness"),
                ))
            }
        }
        return RemoteHistoryPage(
            items = items,
            nextCursor = response.optString("nextCursor").takeIf(String::isNotBlank),
            retentionDays = response.optInt("retentionDays", -1).takeIf { it > 0 },
        )
    }

    fun connectivityEvents(session: CompanionDeviceSession): List<RemoteConnectivityEvent> {
        // The query asks for at most 10 events; no cursor is sent, so only one page is read.
        val response = signedRequest(
            "GET",
            "/v1/vehicles/${session.vehicleId}/connectivity-events?limit=10",
            body = "",
            session = session,
        )
        val values = response.getJSONArray("events")
        return buildList {
            for (index in 0 until values.length()) {
                val value = values.getJSONObject(index)
                add(RemoteConnectivityEvent(
                    eventId = value.getString("eventId"),
                    type = value.getString("type"),
                    observedAt = Instant.parse(value.getString("observedAt")),
                ))
            }
        }
    }

    fun diagnostics(session: CompanionDeviceSession): RemoteDiagnostics {
        val response = signedRequest(
            "GET", "/v1/vehicles/${session.vehicleId}/diagnostics", body = "", session = session,
        )
        // A missing "fields" array throws before any other diagnostics field is read.
        val values = response.getJSONArray("fields")
        return RemoteDiagnostics(
            backendVersion = response.getString("backendVersion"),
            agentVersion = response.optString("agentVersion").takeIf(String::isNotBlank),
            lastIngestedAt = response.optString("lastIngestedAt")
                .takeIf(String::isNotBlank)
                ?.let(Instant::parse),
            historyRetentionDays = response.optInt("historyRetentionDays", -1).takeIf { it > 0 },
            fields = buildList {
                for (index in 0 until values.length()) {
                    val value = values.getJSONObject(index)
                    add(RemoteDiagnosticField(
                        field = value.getString("field"),
                        freshness = value.getString("freshness"),
                        quality = value.getString("quality"),
                        sampledAt = Instant.parse(value.getString("sampledAt")),
                    ))
                }
            },
        )
    }

    fun devices(session: CompanionDeviceSession): List<RemoteVehicleDevice> {
        val response = signedRequest(
            "GET", "/v1/vehicles/${session.vehicleId}/devices", body = "", session = session,
        )
        val values = response.getJSONArray("devices")
        return buildList {
            for (index in 0 until values.length()) {
                val value = values.getJSONObject(index)
                // `lastSeenAt` is null when absent or blank; "current" is required and throws if
                // missing.
                add(RemoteVehicleDevice(
                    deviceId = value.getString("deviceId"),
                    displayName = value.getString("displayName"),
                    role = value.getString("role"),
                    pairedAt = Instant.parse(value.getString("pairedAt")),
                    lastSeenAt = value.optString("lastSeenAt")
                        .takeIf(String::isNotBlank)
                        ?.let(Instant::parse),
                    current = value.getBoolean("current"),
                ))
            }
        }
    }

    fun presentation(session: CompanionDeviceSession): RemoteVehiclePresentation =
        signedRequest("GET", "/v1/vehicles/${session.vehicleId}/presentation", "", session)
            .toVehiclePresentation()

    fun updatePresentation(
        session: CompanionDeviceSession,
        displayName: String,
    ): RemoteVehiclePresentation = signedRequest(
        "PUT",
        "/v1/vehicles/${session.vehicleId}/presentation",
        JSONObject()
            .put("make", "JAECOO")
            .put("model", "J7")
            .put("variant", "SHS_PHEV")
            .put("color", "WHITE")
            .put("displayName", displayName)
            .toString(),
        session,
    ).toVehiclePresentation()

    fun revokeDevice(session: CompanionDeviceSession, deviceId: String): Boolean =
        signedRequest("DELETE", "/v1/vehicles/${session.vehicleId}/devices/$deviceId", "", session)
            .optBoolean("revoked", false)

    fun profiles(session: CompanionDeviceSession): RemoteDriverProfileList =
        signedRequest("GET", "/v1/vehicles/${session.vehicleId}/profiles", "", session)
            .toDriverProfileList()

    fun createProfile(session: CompanionDeviceSession, name: String): RemoteDriverProfileList =
        signedRequest(
            "POST", "/v1/vehicles/${session.vehicleId}/profiles",
            JSONObject().put("name", name).put("color", "green").put("theme", "auto")
                .put("startupScreen", "home").put("dashboardDensity", "essential").toString(),
            session,
        ).toDriverProfileList()

    fun activateProfile(session: CompanionDeviceSession, profileId: String): RemoteDriverProfileList =
        signedRequest(
            "PUT", "/v1/vehicles/${session.vehicleId}/active-profile",
            JSONObject().put("profileId", profileId).toString(), session,
        ).toDriverProfileList()

    fun updateProfile(
        session: CompanionDeviceSession,
        profile: RemoteDriverProfile,
    ): RemoteDriverProfileList =
        signedRequest(
            "PUT", "/v1/vehicles/${session.vehicleId}/profiles/${profile.profileId}",
            JSONObject().put("name", profile.name).put("color", profile.color)
                .put("theme", profile.theme).put("startupScreen", profile.startupScreen)
                .put("dashboardDensity", profile.dashboardDensity)
                .put("expectedRevision", profile.revision).apply {
                    // Comfort settings are sent only when the profile came back with a
                    // "comfortSettings" key, because `toDriverProfileList` sets `comfortSupported`
                    // from that key. A supported profile with no settings sends an empty array.
                    if (profile.comfortSupported) {
                        put("comfortSettings", JSONArray(profile.comfortSettings.map { preference ->
                            JSONObject().put("action", preference.action).put("value", preference.value)
                        }))
                    }
                }.toString(),
            session,
        ).toDriverProfileList()

    fun deleteProfile(session: CompanionDeviceSession, profileId: String): RemoteDriverProfileList =
        signedRequest("DELETE", "/v1/vehicles/${session.vehicleId}/profiles/$profileId", "", session)
            .toDriverProfileList()

    fun createAgentPing(session: CompanionDeviceSession): RemoteAgentPing =
        signedRequest(
            "POST", "/v1/vehicles/${session.vehicleId}/commands/agent-ping",
            JSONObject().put("ttlSeconds", 60).toString(), session,
        ).toAgentPing()

    fun agentPingStatus(session: CompanionDeviceSession, commandId: String): RemoteAgentPing =
        signedRequest("GET", "/v1/vehicles/${session.vehicleId}/commands/$commandId", "", session)
            .toAgentPing()

    /**
     * `completedAt` and `resultCode` stay null until the server includes non-blank values.
     */
    private fun JSONObject.toAgentPing(): RemoteAgentPing = RemoteAgentPing(
        commandId = getString("commandId"),
        state = getString("state"),
        expiresAt = Instant.parse(getString("expiresAt")),
        completedAt = optString("completedAt").takeIf(String::isNotBlank)?.let(Instant::parse),
        resultCode = optString("resultCode").takeIf(String::isNotBlank),
    )

    private fun JSONObject.toVehiclePresentation() = RemoteVehiclePresentation(
        displayName = getString("displayName"),
        make = getString("make"),
        model = getString("model"),
        variant = getString("variant"),
        color = getString("color"),
        assetKey = getString("assetKey"),
    )

    /**
     * Each profile needs every listed key, and "revision" must be an int. "activeProfileId" is
     * read after the loop, so a response missing it throws even when the profiles parse.
     */
    private fun JSONObject.toDriverProfileList(): RemoteDriverProfileList {
        val values = getJSONArray("profiles")
        val profiles = buildList {
            for (index in 0 until values.length()) {
                val value = values.getJSONObject(index)
                add(RemoteDriverProfile(
                    profileId = value.getString("profileId"),
                    name = value.getString("name"),
                    color = value.getString("color"),
                    theme = value.getString("theme"),
                    startupScreen = value.getString("startupScreen"),
                    dashboardDensity = value.getString("dashboardDensity"),
                    revision = value.getInt("revision"),
                    comfortSettings = value.parseComfortSettings(),
                    comfortSupported = value.has("comfortSettings"),
                ))
            }
        }
        return RemoteDriverProfileList(getString("activeProfileId"), profiles)
    }

    /**
     * Returns the raw body text unparsed. `resource` is appended after "/v1/vehicles/{id}/", so it
     * should not begin with a slash.
     */
    fun scheduleResponse(
        method: String,
        resource: String,
        body: String,
        session: CompanionDeviceSession,
    ) = signedResponse(method, "/v1/vehicles/${session.vehicleId}/$resource", body, session)

    private fun signedRequest(
        method: String,
        path: String,
        body: String,
        session: CompanionDeviceSession,
    ): JSONObject = asObject(signedResponse(method, path, body, session))

    /**
     * Builds the signature for one vehicle request and hands the request to `response`. The
     * timestamp and nonce are fresh on every call, so two identical requests carry different
     * signatures.
     */
    private fun signedResponse(
        method: String,
        path: String,
        body: String,
        session: CompanionDeviceSession,
    ): String {
        // `Instant.toString` gives UTC ISO-8601 text, which is sent verbatim in the header and the
        // signed text.
        val timestamp = Instant.now().toString()
        // 24 random bytes encode to 32 URL-safe Base64 characters with no padding.
        val nonce = randomToken(24)
        // The method is upper-cased only inside the signed text; the raw method is passed to the
        // connection. The path includes any query string, and the body enters only as its SHA-256
        // hex.
        val canonical = listOf(
            "vehicle-connect-request-v1",
            session.sessionId,
            method.uppercase(),
            path,
            sha256Hex(body),
            timestamp,
            nonce,
        ).joinToString("\n")
        return response(
            method,
            path,
            body.takeIf { it.isNotEmpty() },
            "DeviceSession ${session.sessionId}.${session.accessToken}",
            mapOf(
                "X-VC-Timestamp" to timestamp,
                "X-VC-Nonce" to nonce,
                "X-VC-Signature" to DeviceIdentity.sign(canonical),
            ),
        )
    }

    /**
     * Sends unsigned requests, with an optional authorization header, and parses the reply into a
     * `JSONObject`.
     */
    private fun request(
        method: String,
        path: String,
        body: String? = null,
        authorization: String? = null,
        headers: Map<String, String> = emptyMap(),
    ): JSONObject = asObject(response(method, path, body, authorization, headers))

    private fun response(
        method: String,
        path: String,
        body: String?,
        authorization: String?,
        headers: Map<String, String>,
    ): String {
        // Guarantees that plain concatenation with `baseUrl` yields a well-formed URL.
        require(path.startsWith('/'))
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = connectTimeoutMillis
            // The bare connection path with POST is produced only by the "connect" action of
            // `carlinko`, which gets a 40-second read timeout; every other request uses
            // `readTimeoutMillis`.
            connection.readTimeout = if (
                path.endsWith("/connections/carlinko") && method == "POST"
            ) {
                40_000
            } else {
                readTimeoutMillis
            }
            // Redirects are not followed, so a 3xx status falls outside 200..299 and raises
            // `ApiFailure`.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "JConnect-Companion/0.24.0")
            authorization?.let { connection.setRequestProperty("Authorization", it) }
            // Extra headers are set after Accept, User-Agent and Authorization, so a same-named
            // key here replaces them.
            headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            body?.let { content ->
                val bytes = content.toByteArray(Charsets.UTF_8)
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // The length is the UTF-8 byte count, not the character count; "ç" counts as 2.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { streamOutput -> streamOutput.write(bytes) }
            }
            // Reading `responseCode` is what completes the exchange and blocks up to the read
            // timeout.
            val status = connection.responseCode
            // `errorStream` can be null; the safe calls and `orEmpty` then yield an empty string.
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()
            if (status !in 200..299) {
                // A non-JSON error body becomes an empty object, so the failure falls back to code
                // "http_error" and a message carrying the status.
                val error = runCatching { asObject(text) }.getOrDefault(JSONObject())
                throw ApiFailure(
                    status,
                    error.optString("code", "http_error"),
                    error.optString("message", "Falha HTTP $status."),
                )
            }
            return text
        } finally {
            // Runs on success and on every exception, so the connection is released when
            // `ApiFailure` is thrown.
            connection.disconnect()
        }
    }

    private fun JSONObject.toAccountSession(): AccountSession {
        // A missing "account" object throws before any session field is read.
        val account = getJSONObject("account")
        return AccountSession(
            sessionId = getString("sessionId"),
            accessToken = getString("accessToken"),
            expiresAt = Instant.parse(getString("expiresAt")),
            accountId = account.getString("accountId"),
            displayName = account.getString("displayName"),
            email = account.getString("email"),
            plan = account.getString("plan"),
        )
    }

    private fun JSONObject.toPairingStatus() = CompanionPairingStatus(
        status = getString("status"),
        expiresAt = Instant.parse(getString("expiresAt")),
    )

    /**
     * A new `SecureRandom` is created on each call.
     */
    private fun randomToken(size: Int): String {
        val bytes = ByteArray(size)
        SecureRandom().nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /**
     * Each byte is formatted as two lowercase hex digits, for example 0x0a becomes "0a", so the
     * result is always 64 characters.
     */
    private fun sha256Hex(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
    fun carlinko(session: CompanionDeviceSession, command: CarlinkoCommand): CarlinkoConnectionState {
    // Unknown actions map to "", which targets the bare connection path.
    val resource = when (command.action) {
        "validation_start", "validation_end" -> "validation"
        "foreground_on", "foreground_off" -> "foreground"
        "refresh_capabilities" -> "capabilities/refresh"
        else -> ""
    }

    val path = "/v1/vehicles/${session.vehicleId}/connections/carlinko" +
        if (resource.isEmpty()) "" else "/$resource"

    // Each action picks a method and body; for example, "foreground_off" becomes a POST to
    // ".../foreground" with {"active":false}. "disconnect" is a DELETE and "refresh" is a GET,
    // both bodiless. Any other action is a PUT to the bare path carrying the action name.
    val (method, body) = when (command.action) {
        "validation_start" -> "POST" to JSONObject()
            .put("active", true)
            .put("parkedAndPresent", true)
            .toString()
        "validation_end" -> "POST" to JSONObject()
            .put("active", false)
            .put("parkedAndPresent", false)
            .toString()
        "foreground_on" -> "POST" to JSONObject()
            .put("active", true)
            .toString()
        "foreground_off" -> "POST" to JSONObject()
            .put("active", false)
            .toString()
        "refresh_capabilities" -> "POST" to "{}"
        "connect" -> "POST" to JSONObject()
            .put("email", command.email)
            .put("password", command.password)
            .put("region", command.region)
            .toString()
        "disconnect" -> "DELETE" to ""
        "refresh" -> "GET" to ""
        else -> "PUT" to JSONObject()
            .put("action", command.action)
            .apply {
                // "choice" is added only when the command carries one.
                command.choice?.let { put("choice", it) }
            }
            .toString()
    }

    return signedRequest(method, path, body, session).toCarlinkoConnection()
}
fun location(session: CompanionDeviceSession): VehicleLocation = signedRequest(
    "GET",
    "/v1/vehicles/${session.vehicleId}/location",
    "",
    session,
).toVehicleLocation()

fun notices(session: CompanionDeviceSession, cursor: String? = null): NoticePage {
    // The cursor is matched against `NOTICE_CURSOR` before it is placed in the path; a mismatch
    // throws `IllegalArgumentException` without any network call.
    require(cursor == null || NOTICE_CURSOR.matches(cursor))
    val path = "/v1/vehicles/${session.vehicleId}/notices" + cursor?.let { "?cursor=$it" }.orEmpty()
    return signedRequest("GET", path, "", session).toNoticePage()
}

fun commandHistory(
    session: CompanionDeviceSession,
    cursor: String? = null,
): CommandHistoryPage {
    // The cursor is validated against `COMMAND_HISTORY_CURSOR`, and the page size is fixed at 20.
    require(cursor == null || COMMAND_HISTORY_CURSOR.matches(cursor))
    val query = buildString {
        append("limit=20")
        cursor?.let { append("&cursor=").append(it) }
    }
    return signedRequest(
        method = "GET",
        path = "/v1/vehicles/${session.vehicleId}/connections/carlinko/commands?$query",
        body = "",
        session = session,
    ).toCommandHistoryPage()
}

/**
 * "registered" is read with `getBoolean`, so a response without it throws instead of returning
 * false.
 */
fun registerPushToken(session: CompanionDeviceSession, token: String): Boolean =
    signedRequest(
        method = "PUT",
        path = "/v1/devices/me/push-token",
        body = JSONObject().put("platform", "android").put("token", token).toString(),
        session = session,
    ).getBoolean("registered")

fun removePushToken(session: CompanionDeviceSession) {
    // The response is parsed but ignored; only a failure status is reported, through `ApiFailure`.
    signedRequest(
        method = "DELETE",
        path = "/v1/devices/me/push-token",
        body = "",
        session = session,
    )
}

// Sem alterações (changes == null) consulta as preferências por GET; com
// alterações, envia-as por PUT.
fun pushPreferences(
    session: CompanionDeviceSession,
    changes: Map<String, Boolean>? = null,
): PushPreferences {
    // An empty map still counts as an update and sends a PUT with {"types":{}}; only null triggers
    // the GET.
    val updating = changes != null
    return signedRequest(
        method = if (updating) "PUT" else "GET",
        path = "/v1/vehicles/${session.vehicleId}/push-preferences",
        body = if (updating) JSONObject().put("types", JSONObject(changes)).toString() else "",
        session = session,
    ).toPushPreferences()
}

fun testPush(session: CompanionDeviceSession): PushTestResult {
    val response = signedRequest(
        method = "POST",
        path = "/v1/devices/me/push-test",
        body = "",
        session = session,
    )
    // "pushEnabled" is checked first and is required. "queued" is read only when push is enabled.
    return when {
        !response.getBoolean("pushEnabled") -> PushTestResult.SERVER_OFF
        response.getBoolean("queued") -> PushTestResult.QUEUED
        else -> PushTestResult.UNAVAILABLE
    }
}

fun cloudControl(
    session: CompanionDeviceSession,
    intent: CloudControlIntent,
): CloudControlReceipt {
    // "confirmed" is always true. Temperature and level are added only when the intent carries
    // them.
    val body = JSONObject()
        .put("requestId", intent.requestId)
        .put("action", intent.action)
        .put("confirmed", true)
        .apply {
            intent.temperatureC?.let { put("temperatureC", it) }
            intent.level?.let { put("level", it) }
        }
    // A response that `toCloudControlReceipt` cannot map is reported as a 502 `ApiFailure` even
    // though the HTTP call succeeded.
    return signedRequest(
        method = "POST",
        path = "/v1/vehicles/${session.vehicleId}/connections/carlinko/commands",
        body = body.toString(),
        session = session,
    ).toCloudControlReceipt()
        ?: throw ApiFailure(HttpURLConnection.HTTP_BAD_GATEWAY, "invalid_response", "Resposta de comando inválida")
}

fun cloudControlResult(
    session: CompanionDeviceSession,
    requestId: String,
): CloudControlReceipt {
    // `requestId` must parse as a UUID before it is placed in the path, otherwise
    // `IllegalArgumentException` is thrown.
    require(runCatching { UUID.fromString(requestId) }.isSuccess)
    return signedRequest(
        method = "GET",
        path = "/v1/vehicles/${session.vehicleId}/connections/carlinko/commands/request/$requestId",
        body = "",
        session = session,
    ).toCloudControlReceipt()
        ?: throw ApiFailure(HttpURLConnection.HTTP_BAD_GATEWAY, "invalid_response", "Resposta de comando inválida")
}

    /**
     * A blank body, such as an empty success response, becomes an empty object, so later
     * `getString` calls on it throw. Text that is not JSON makes the `JSONObject` constructor
     * throw.
     */
    private fun asObject(text: String): JSONObject = if (text.isBlank()) JSONObject() else JSONObject(text)
}
