/*
 * Turns a raw JSON update manifest into an UpdateManifest, or throws if anything does not match
 * fixed expectations. parse first checks the byte size, the exact key set and the schema, then
 * builds the object and validates each field in turn, ending with the APK URL via
 * requireUpdateUrl. Each failed check throws IllegalArgumentException with a Portuguese message;
 * JSONObject getters throw on values of the wrong type.
 */
package br.com.cydenia.jconnect.update

import java.util.Locale
import org.json.JSONObject

data class UpdateManifest(
    val channel: String,
    val applicationId: String,
    val versionCode: Long,
    val versionName: String,
    val minSdk: Int,
    val sizeBytes: Long,
    val sha256: String,
    val signerSha256: String,
    val apkUrl: String,
    val publishedAtUtc: String,
) {
    companion object {
        const val SCHEMA = "jconnect.app-update.v1"

        fun parse(raw: String): UpdateManifest {
            // Size is counted in UTF-8 bytes, not characters, so multibyte text cannot slip past
            // the 64 KB limit.
            require(raw.toByteArray(Charsets.UTF_8).size <= 64 * 1024) { "Manifesto de atualização excede 64 KB" }
            val document = JSONObject(raw)
            val expectedFields = setOf("schema", "channel", "application_id", "version_code", "version_name", "min_sdk", "size_bytes", "sha256", "signer_sha256", "apk_url", "published_at_utc")
            // Set equality rejects both missing and extra keys, while key order does not matter.
            require(document.keys().asSequence().toSet() == expectedFields) { "Campos inválidos no manifesto de atualização" }
            require(document.getString("schema") == SCHEMA) { "Schema de atualização incompatível" }
            val manifest = UpdateManifest(
                channel = document.getString("channel"),
                applicationId = document.getString("application_id"),
                versionCode = document.getLong("version_code"),
                versionName = document.getString("version_name"),
                minSdk = document.getInt("min_sdk"),
                sizeBytes = document.getLong("size_bytes"),
                sha256 = document.getString("sha256").lowercase(Locale.ROOT),
                signerSha256 = document.getString("signer_sha256").lowercase(Locale.ROOT),
                apkUrl = document.getString("apk_url"),
                publishedAtUtc = document.getString("published_at_utc"),
            )
            // Only the hml channel is accepted; any other channel fails even when the schema
            // matches.
            require(manifest.channel == "hml") { "Canal de atualização não autorizado" }
            require(manifest.applicationId.matches(Regex("""^[a-zA-Z][a-zA-Z0-9_.]{2,160}$"""))) { "Pacote inválido" }
            require(manifest.versionCode > 0 && manifest.versionName.length in 1..64) { "Versão inválida" }
            require(manifest.minSdk in 30..36) { "minSdk incompatível" }
            // The upper bound is 250 MiB (250 × 1024 × 1024 bytes).
            require(manifest.sizeBytes in 1..262_144_000) { "Tamanho de APK inválido" }
            // Both hashes were lowercased when the object was built, so uppercase hex input still
            // passes this lowercase-only pattern.
            require(manifest.sha256.matches(Regex("""^[a-f0-9]{64}$"""))) { "SHA-256 inválido" }
            require(manifest.signerSha256.matches(Regex("""^[a-f0-9]{64}$"""))) { "Assinante inválido" }
            requireUpdateUrl(manifest.apkUrl)
            require(manifest.publishedAtUtc.matches(Regex("""^\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}Z$"""))) { "Data de publicação inválida" }
            return manifest
        }
    }
}
