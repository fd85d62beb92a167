// STAND-IN starter: runs the middleware and storage-module stand-ins (not the real servers) and turns
// lines typed on standard input into middleware events.
// Arguments: [middleware port, 9000] [files port, 8090] [files folder, stubs/files] [data file, stubs/devices.json]
package stubs

import java.io.File

fun main(args: Array<String>) {
    val servicePort = args.getOrNull(0)?.toInt() ?: 9000
    val filesPort = args.getOrNull(1)?.toInt() ?: 8090
    val filesFolder = File(args.getOrNull(2) ?: "stubs/files")
    val dataFile = File(args.getOrNull(3) ?: "stubs/devices.json")
    val middleware = MiddlewareStandIn(servicePort, dataFile)
    StorageStandIn(filesPort, filesFolder)
    println("Middleware stand-in on 127.0.0.1:$servicePort, storage stand-in on 127.0.0.1:$filesPort serving ${filesFolder.absolutePath}")
    println("Type: scan <deviceId> <symbology> <content> | connect <deviceId> | disconnect <deviceId>")
    generateSequence(::readLine).forEach(middleware::handle)
    Thread.sleep(Long.MAX_VALUE)
}
