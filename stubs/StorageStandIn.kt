// STAND-IN for the edge's storage module (config.files). Not the real module: it serves the files of
// one local folder on GET /api/v1/files/<path>, so the agent's downloads run for real.
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondFile
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.io.File

class StorageStandIn(port: Int, folder: File) {
    private val server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
        routing {
            get("/api/v1/files/{path...}") {
                val path = call.parameters.getAll("path").orEmpty().joinToString("/")
                val file = File(folder, path)
                if (file.isFile) call.respondFile(file)
                else call.respondText("""{"message":"File $path not found"}""", ContentType.Application.Json, HttpStatusCode.NotFound)
            }
        }
    }.start(wait = false)

    fun stop() = server.stop(100, 1000)
}
