package ru.ralsaza.meteo

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Проверка и загрузка новой версии APK с сервера обновлений. */
object UpdateChecker {
    data class UpdateInfo(val version: String, val apkUrl: String)

    /**
     * Манифест сервера: {"version": "1.11", "apkUrl": "MeteoInformer-1.11.apk"}; apkUrl may be
     * relative to the manifest. The system property "meteo.update.url" points it elsewhere.
     */
    private val manifestUrl: String =
        System.getProperty("meteo.update.url") ?: "https://meteo.example/update/manifest.json"

    /** The offered version, or null when the server has no newer one than [current]. */
    fun check(current: String): UpdateInfo? {
        val url = URL(manifestUrl)
        val json = JSONObject(open(url).inputStream.use { String(it.readBytes(), Charsets.UTF_8) })
        val version = json.getString("version")
        if (compareVersions(version, current) <= 0) return null
        return UpdateInfo(version, URL(url, json.getString("apkUrl")).toString())
    }

    /** Streams [url] to [target], reporting progress from 0 to 1; an HTTP error throws. */
    fun download(url: String, target: File, onProgress: (Float) -> Unit) {
        val connection = open(URL(url))
        val total = connection.contentLengthLong
        connection.inputStream.use { input ->
            target.outputStream().use { output ->
                val buffer = ByteArray(8192)
                var done = 0L
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    output.write(buffer, 0, n)
                    done += n
                    if (total > 0) onProgress(done.toFloat() / total)
                }
            }
        }
        onProgress(1f)
    }

    /** Dotted versions compared number by number: "1.10" is newer than "1.9". */
    internal fun compareVersions(a: String, b: String): Int {
        val x = a.split('.').map { it.trim().toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.trim().toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (d != 0) return d
        }
        return 0
    }

    private fun open(url: URL): HttpURLConnection {
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 10000
        connection.readTimeout = 10000
        val code = connection.responseCode
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect()
            throw IOException("HTTP $code: $url")
        }
        return connection
    }
}
