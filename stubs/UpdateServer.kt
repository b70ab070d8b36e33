// Stand-in for the app's update server, which can't be had here. On 127.0.0.1 it serves
// /manifest.json, naming the newest MeteoInformer-<version>.apk found in a folder, and those APK
// files by name; anything else is 404. Tests and the README's start command run it in-process.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import ru.ralsaza.meteo.UpdateChecker

class UpdateServer(private val folder: File, port: Int) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        server.createContext("/") { exchange ->
            val name = exchange.requestURI.path.removePrefix("/")
            val apks = folder.listFiles().orEmpty().filter { APK.matches(it.name) }
            val body = if (name == "manifest.json") {
                apks.map { APK.matchEntire(it.name)!!.groupValues[1] }
                    .maxWithOrNull(UpdateChecker::compareVersions)
                    ?.let { """{"version": "$it", "apkUrl": "MeteoInformer-$it.apk"}""".toByteArray() }
            } else {
                apks.find { it.name == name }?.readBytes()
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private companion object {
        val APK = Regex("""MeteoInformer-(.+)\.apk""")
    }
}
