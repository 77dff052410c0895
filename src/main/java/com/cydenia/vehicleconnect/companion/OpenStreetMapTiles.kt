/*
 * Fetches zoom-16 OpenStreetMap PNG tiles and caches them under the app cache directory, named by
 * the SHA-256 hex of the tile URL. load runs on the IO dispatcher and returns a cached file that
 * is under a week old. Otherwise it deletes expired entries, downloads the tile, decodes it,
 * writes it back atomically and returns it. Exceptions, non-200 replies, oversized bodies and
 * undecodable data all end in null.
 */
package com.cydenia.vehicleconnect.companion

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** OpenStreetMap tile client with a one-week disk cache and a bounded download size. */
internal class OpenStreetMapTiles(context: Context) : MapTileLoader {
    private val directory = File(context.cacheDir, "osm-tiles")
    private val week = TimeUnit.DAYS.toMillis(7)

    override suspend fun load(tile: MapTile): Bitmap? = withContext(Dispatchers.IO) {
        runCatching {
            directory.mkdirs()
            val url = "https://tile.openstreetmap.org/16/${tile.x}/${tile.y}.png"
            val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8))
            // Thirty-two digest bytes give 64 hex characters, and the purge below uses that length
            // to recognise cache entries.
            val name = digest.joinToString("") { "%02x".format(it) }
            val cached = File(directory, name)
            val now = System.currentTimeMillis()
            // A missing file reports lastModified 0, so it always counts as stale; a fresh file
            // that fails to decode falls through to a new download.
            if (cached.lastModified() >= now - week) {
                BitmapFactory.decodeFile(cached.path)?.let { return@withContext it }
            }
            // Purge only cache entries under our hash naming; never stray files.
            directory.listFiles()?.filter { it.name.length == 64 && it.lastModified() < now - week }
                ?.forEach(File::delete)
            (URL(url).openConnection() as HttpURLConnection).run {
                try {
                    connectTimeout = 4_000; readTimeout = 4_000; instanceFollowRedirects = false
                    setRequestProperty("User-Agent", "JConnect-Companion/0.24.0 (+https://companion.example)")
                    // Reading responseCode sends the request, so the settings above must come
                    // first; a 3xx redirect is not followed and yields null.
                    if (responseCode != 200) return@runCatching null
                    val bytes = inputStream.use { stream ->
                        val out = ByteArrayOutputStream(); val buffer = ByteArray(8192); var read = 0
                        while (stream.read(buffer).also { read = it } != -1) {
                            // The body is capped at 524288 bytes: 520000 already buffered plus an
                            // 8192-byte read gives 528192, so load returns null.
                            if (out.size() + read > 512 * 1024) return@runCatching null
                            out.write(buffer, 0, read)
                        }
                        out.toByteArray()
                    }
                    val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        ?: return@runCatching null
                    // A failed cache write is ignored, so the decoded bitmap is still returned;
                    // failWrite discards the partial file.
                    runCatching {
                        val atomic = AtomicFile(cached)
                        val stream = atomic.startWrite()
                        try {
                            stream.write(bytes)
                            atomic.finishWrite(stream)
                        } catch (_: IOException) { atomic.failWrite(stream) }
                    }
                    decoded
                } finally {
                    disconnect()
                }
            }
        }.getOrNull()
    }
}
