/*
 * Downloads a file from a storage service over HTTP into the configured download folder and
 * reports percentage progress through a callback. One HTTP client is built for each instance,
 * using the Apache engine, Jackson content negotiation and a request timeout taken from config.
 * For each call, downloadFile checks the requested path, creates the parent directories, sends a
 * GET and streams the body to disk. Any status other than 200 is logged with its body and then
 * raised as an exception.
 */
package com.belnozo.agent.api

import com.belnozo.agent.config.ConfigHelper
import io.ktor.client.HttpClient
import io.ktor.client.engine.apache.Apache
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.onDownload
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.jackson.jackson
import io.ktor.utils.io.jvm.javaio.copyTo
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import kotlin.math.roundToInt
import org.apache.logging.log4j.kotlin.Logging

class StorageModuleClient(private val protocol: String, private val host: String, private val port: Int) : Logging {

    private val basePath =
        "${protocol}://${host}:${port}/api/v1/files"

    /**
     * The pool allows at most 1000 connections in total and 100 per route; socket and connect
     * waits are 10 seconds each.
     */
    private val client = HttpClient(Apache) {
        engine {
            this.followRedirects = true
            socketTimeout = 10_000
            connectTimeout = 10_000
            connectionRequestTimeout = 20_000
            customizeClient {
                setMaxConnTotal(1000)
                setMaxConnPerRoute(100)
            }
        }
        install(ContentNegotiation) {
            jackson()
        }
        install(HttpTimeout) {
            // This timeout covers the whole request, so a large download has to finish within it.
            requestTimeoutMillis = ConfigHelper.config.files.downloadTimeoutMs
        }

        // Failed requests are logged with their method and URL here.
        HttpResponseValidator {
            handleResponseExceptionWithRequest { exception, request ->
                logger.error("Request failed: ${request.method} ${request.url}")
                logger.error(exception)
            }
        }
    }

    suspend fun downloadFile(filePath: String, fwUpdateProgress: (Int) -> Unit): String {
        val downloadFolder = ConfigHelper.config.agent.downloadPath
        // Absolute or parent-escaping paths are rejected before any directory is created.
        requireRelativeInsideFolder(filePath)
        val outputFileName = "${downloadFolder}${filePath}"

        createParentDirectories(outputFileName)

        logger.info("Downloading firmware file ${filePath} to file ${outputFileName}")
        val urlString = "${basePath}/${filePath}"

        val builder = HttpRequestBuilder()
        builder.url(urlString)
        builder.accept(ContentType.Application.OctetStream)
        // The lambda captures this value, so the callback fires only when the rounded percent
        // changes, not on every chunk.
        var lastProgress = 0
        builder.onDownload { bytesSentTotal, contentLength ->
            logger.debug("Bytes sent total: ${bytesSentTotal}")
            logger.debug("Content lenght: ${contentLength}")
            // When the length is not positive, no progress is reported.
            if (contentLength > 0) {
                // Float division keeps the fraction before rounding: 333 of 1000 bytes gives 33.3,
                // which rounds to 33.
                val progress = ((bytesSentTotal * 100f) / contentLength).roundToInt()
                if (lastProgress != progress) {
                    lastProgress = progress
                    logger.debug("Firmware download progress ${progress}%")
                    fwUpdateProgress(progress)
                }
            }
        }
        builder.method = HttpMethod.Get

        val response = HttpStatement(builder, client).execute()

        // Only 200 counts as success; any other status, including other 2xx codes, takes the error
        // branch.
        if (response.status == HttpStatusCode.OK) {
            val bodyChannel = response.bodyAsChannel()
            val outputFile = File(outputFileName)

            // Writes the whole body and closes the file before its path is returned, so the file is
            // complete when the caller reads it.
            outputFile.outputStream().use { bodyChannel.copyTo(it) }

            logger.info("Download completed")
            return outputFile.absolutePath
        } else {
            val errorBody = response.bodyAsText()
            logger.error("Error: $errorBody")
            throw RuntimeException("Errore 500 dal server durante il download del file")
        }
    }

    private fun requireRelativeInsideFolder(filePath: String) {
        // Leading slashes and backslashes are stripped and the path is normalized, so "/a/../b"
        // becomes "b". "a/../../x" normalizes to "../x" and is rejected, while "..foo" passes
        // because the match is on whole name elements.
        val relative = Paths.get(filePath.trimStart('/', '\\')).normalize()
        if (relative.isAbsolute || relative.startsWith("..")) {
            throw IllegalArgumentException("Invalid file path: ${filePath}")
        }
    }

    private fun createParentDirectories(outputFileName: String) {
        val fileName = Paths.get(outputFileName)
        val fileDirectory = fileName.parent
        // Ensuring the parent directory exists before writing the file
        Files.createDirectories(fileDirectory)
    }

}
