/*
 * Serves a CEF browser resource request by fetching its URL with java.net and streaming the reply
 * back to the browser. processRequest opens the connection and copies the request headers, method
 * and post body. getResponseHeaders then copies the reply's headers, status, MIME type and length.
 * readResponse pulls chunks until the stream ends and then calls cancel to close it. All calls
 * share the one connection field, so processRequest must succeed first.
 */
package com.jetbrains.rdserver.cef

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.cef.asByteArray
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import org.cef.callback.CefCallback
import org.cef.handler.CefResourceHandler
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse

private val LOG = Logger.getInstance(BackendDefaultCefResourceHandler::class.java)

public class BackendDefaultCefResourceHandler : CefResourceHandler {

    private lateinit var connection: URLConnection

    // an error reply's body comes on the error stream
    private val responseStream: InputStream
        get() = (connection as? HttpURLConnection)?.errorStream ?: connection.inputStream

    override fun processRequest(request: CefRequest, callback: CefCallback): Boolean {
        try {
            connection = URL(request.url).openConnection()
            val headers = HashMap<String, String>()
            request.getHeaderMap(headers)
            headers.entries.forEach {
                connection.setRequestProperty(it.key, it.value)
            }
            (connection as? HttpURLConnection)?.let {
                // Redirects are not followed, so a 3xx reply and its headers are passed on to the
                // browser unchanged.
                it.instanceFollowRedirects = false
                it.requestMethod = request.method
                // A body is written only when the post data gives bytes, and doOutput must be set
                // before the output stream is requested.
                request.postData.asByteArray()?.let {
                    bytes ->
                    it.doOutput = true
                    it.outputStream.buffered().use { outputStream ->
                        outputStream.write(bytes)
                    }
                }
            }
        } catch (e: IOException) {
            LOG.debug("${request.url}", e)
            return false
        }
        callback.Continue()
        return true
    }

    override fun getResponseHeaders(response: CefResponse, responseLength: IntRef, redirectUrl: StringRef) {
        for ((key, value) in connection.headerFields) {
            if (key != null) {
                // The null key holds the HTTP status line and is skipped; a multi-valued header is
                // joined with ", ".
                response.setHeaderByName(key, value!!.joinToString(), true)
            }
        }
        // A failed status read gives -1, and a non-HTTP connection such as a file URL gives 200.
        val status = (connection as? HttpURLConnection)?.let {
            try {
                it.responseCode
            } catch (e: IOException) {
                LOG.debug("", e)
                -1
            }
        } ?: 200
        response.status = status
        // For example, "text/html; charset=utf-8" becomes "text/html".
        response.mimeType = connection.contentType?.split(";")?.firstOrNull()
        // This is -1 when the length is unknown.
        responseLength.set(connection.contentLength)
    }

    override fun readResponse(dataOut: ByteArray, bytesToRead: Int, bytesRead: IntRef, callback: CefCallback): Boolean {
        val bytes = try {
            responseStream.read(dataOut, 0, bytesToRead)
        } catch (e: IOException) {
            LOG.debug("", e)
            -1
        }
        // A result of -1 at end of stream, or of zero, ends the response and closes the stream.
        if (bytes > 0) {
            bytesRead.set(bytes)
            return true
        }
        cancel()
        return false
    }

    override fun cancel() {
        // cancel can arrive before processRequest has assigned the connection.
        if (!this::connection.isInitialized) {
            return
        }
        try {
            responseStream.close()
        } catch (e: IOException) {
            // failures while closing are ignored
        }
    }
}
