/*
 * Fetches an update manifest over HTTP and keeps it only when it names this package, fits this SDK
 * and carries a higher versionCode than the installed build. It then streams the APK into the
 * cache while hashing it, and deletes the file unless size, SHA-256, package, versionCode and one
 * signer certificate hash all match. check supplies the manifest that downloadAndVerify consumes.
 * Both requests go through open, which refuses redirects and any answer other than 200.
 */
package br.com.cydenia.jconnect.update

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.net.HttpURLConnection
import java.security.MessageDigest

/**
 * Fetches the update manifest and the APK it names. check returns the manifest only when it offers a newer
 * version of this app; downloadAndVerify checks the package, version, size, hash and signer before it hands
 * the file on.
 */
class AppUpdateClient(private val context: Context) {
    fun check(manifestUrl: String): UpdateManifest? {
        // Reads at most 64 KiB plus one byte, so a longer body is cut there; whether that is
        // rejected is left to UpdateManifest.parse.
        val raw = open(manifestUrl).inputStream.use { String(it.readNBytes(64 * 1024 + 1), Charsets.UTF_8) }
        val manifest = UpdateManifest.parse(raw)
        require(manifest.applicationId == context.packageName) { "Pacote de atualização de outro aplicativo" }
        require(manifest.minSdk <= Build.VERSION.SDK_INT) { "minSdk incompatível" }
        val installed = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        // An equal or lower versionCode yields null: installed 41 with manifest 41 gives null,
        // while manifest 42 returns the manifest.
        return manifest.takeIf { it.versionCode > installed }
    }

    fun downloadAndVerify(manifest: UpdateManifest): File {
        // The name depends only on versionCode, so downloading the same version again overwrites
        // the earlier file.
        val file = File(context.cacheDir, "updates/${manifest.versionCode}.apk")
        file.parentFile?.mkdirs()
        val digest = MessageDigest.getInstance("SHA-256")
        var size = 0L
        runCatching {
            open(manifest.apkUrl).inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        size += read
                        // Checked on every chunk, so a body longer than declared stops before it
                        // can fill the cache.
                        require(size <= manifest.sizeBytes) { "Tamanho do pacote diferente do manifesto" }
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
            // Exact equality after the loop also catches a body shorter than declared.
            require(size == manifest.sizeBytes) { "Tamanho do pacote diferente do manifesto" }
            require(hex(digest.digest()) == manifest.sha256) { "SHA-256 do pacote diferente do manifesto" }
            val archive = context.packageManager.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES)
            requireNotNull(archive) { "Pacote ilegível" }
            require(archive.packageName == manifest.applicationId) { "Pacote diferente do manifesto" }
            require(archive.longVersionCode == manifest.versionCode) { "Versão diferente do manifesto" }
            // Each content signer's encoded certificate is hashed to lowercase hex; missing
            // signing info gives an empty list, which fails the check below.
            val signers = archive.signingInfo?.apkContentsSigners.orEmpty()
                .map { hex(MessageDigest.getInstance("SHA-256").digest(it.toByteArray())) }
            require(manifest.signerSha256 in signers) { "Assinatura diferente do manifesto" }
        }.onFailure { file.delete() }.getOrThrow()
        return file
    }

    private fun open(url: String): HttpURLConnection =
        (requireUpdateUrl(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 30_000
            // Redirects are not followed, so a 3xx answer fails the status check below.
            instanceFollowRedirects = false
            check(responseCode == 200) { "Falha HTTP $responseCode" }
        }

    /**
     * Two lowercase hex digits per byte, so byte -1 becomes "ff"; the manifest hashes must use the
     * same case to match.
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
