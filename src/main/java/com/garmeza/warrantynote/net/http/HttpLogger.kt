/*
 * Logs each OkHttp call to Logcat. A call produces one request block and then either one response
 * block or an error block if it throws IOException. Elapsed time is measured from just before the
 * request is logged. intercept runs the steps in order: logRequest, chain.proceed, then
 * logResponse, and every block goes through logChunked so that long text is split across several
 * Logcat entries. Bodies are printed only up to maxBodyLogSize bytes, and the response body is
 * read from a copy of the source's buffer so the caller can still consume it. When enabled is
 * false the request passes through and nothing is read or logged.
 */
package com.garmeza.warrantynote.net.http

import android.util.Log
import java.io.IOException
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer

/**
 * 基于 Logcat 的 OkHttp 拦截器。
 *
 *   - 通过 [tag] 参数标识日志来源，便于按需调整；
 *   - 通过 [enabled] 控制是否输出日志；
 *   - 不依赖其他日志组件；
 */
class HttpLogger(
    private val tag: String = DEFAULT_TAG,
    private val enabled: Boolean = true,
    private val maxBodyLogSize: Long = DEFAULT_MAX_BODY_LOG_SIZE,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        if (!enabled) return chain.proceed(chain.request())

        val request = chain.request()
        val startNs = System.nanoTime()
        logRequest(request)

        val response = try {
            chain.proceed(request)
        } catch (e: IOException) {
            val duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)
            val msg = buildString {
                append("→→→ IO 异常（耗时 ")
                append(duration)
                append(" ms） ")
                append(request.url)
                append('\n')
                append("异常信息: ")
                append(e.javaClass.simpleName)
                append(" - ")
                append(e.message)
            }
            logChunked(msg)
            throw e
        }

        val duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)
        logResponse(response, duration)
        return response
    }

    // ----------------- 内部实现 -----------------

    private fun logRequest(request: Request) {
        val builder = StringBuilder()
        builder.append("→ ").append(request.method).append(' ').append(request.url).append('\n')
        builder.append("Headers (").append(request.headers.size).append("):\n")
        val headers = request.headers
        for (i in 0 until headers.size) {
            builder.append(headers.name(i)).append(": ").append(headers.value(i)).append('\n')
        }

        request.body?.let { body ->
            builder.append("\n请求体:\n")
            builder.append(formatRequestBody(body))
        }

        // The request block opens with HEADER_DIVIDER and the response block closes with
        // FOOTER_DIVIDER. trimEnd drops the trailing newline left by the last header or body line
        // before the closing newline is added.
        logChunked("$HEADER_DIVIDER\n${builder.toString().trimEnd()}\n")
    }



    private fun logResponse(response: Response, costMs: Long) {
        val builder = StringBuilder()
        builder.append("← ")
            .append(response.code)
            .append(' ')
            .append(response.message.ifBlank { "OK" })
            .append(' ')
            .append(response.request.url)
            .append(" (耗时 ").append(costMs).append(" ms)\n")
        builder.append("Headers (").append(response.headers.size).append("):\n")
        val headers = response.headers
        for (i in 0 until headers.size) {
            builder.append(headers.name(i)).append(": ").append(headers.value(i)).append('\n')
        }

        response.body?.let { body ->
            builder.append("\n响应体:\n")
            builder.append(formatResponseBody(body))
        }

        logChunked("${builder.toString().trimEnd()}\n$FOOTER_DIVIDER")
    }

    /**
     * 仅在长度不超过阈值时读取 Body。
     * 将 RequestBody 写入独立的 Buffer 后再读取。
     */
    private fun formatRequestBody(body: RequestBody): String {
        // contentLength is -1 when the length is unknown, so such a body passes this check and is
        // written out in full.
        if (body.contentLength() > maxBodyLogSize) {
            return "[Body 过大跳过] length=${body.contentLength()} bytes, type=${body.contentType()}"
        }
        return try {
            val buffer = Buffer()
            body.writeTo(buffer)
            buffer.readString(pickCharset(body.contentType()))
        } catch (t: Throwable) {
            "[无法读取 Body] ${t.javaClass.simpleName}: ${t.message}"
        }
    }

    private fun formatResponseBody(body: ResponseBody): String {
        // An unknown length (-1) passes this check, and the request call below then bounds how
        // much is read.
        if (body.contentLength() > maxBodyLogSize) {
            return "[Body 过大跳过] length=${body.contentLength()} bytes, type=${body.contentType()}"
        }
        return try {
            val source = body.source()
            // Pulls at most one byte past the limit into the source's buffer, so a body of unknown
            // length (-1) is bounded too, and one that runs past the limit is skipped.
            if (source.request(maxBodyLogSize + 1)) { // 读取到内存
                return "[Body 过大跳过] length>$maxBodyLogSize bytes, type=${body.contentType()}"
            }
            val buffer = source.buffer.clone() // 克隆一份再读，避免影响后续解析
            buffer.readString(pickCharset(body.contentType()))
        } catch (t: Throwable) {
            "[无法读取 Body] ${t.javaClass.simpleName}: ${t.message}"
        }
    }

    /**
     * Falls back to UTF-8 when there is no content type or when the type names no charset, for
     * example plain "application/json".
     */
    private fun pickCharset(contentType: MediaType?): Charset =
        contentType?.charset() ?: Charsets.UTF_8

    /**
     * Splits by character count, so with CHUNK_LOG_SIZE 3800 an 8000-character message becomes
     * entries of 3800, 3800 and 400 characters. A split can land in the middle of a line, and
     * every entry is logged at info level under tag.
     */
    private fun logChunked(msg: String) {
        if (msg.length <= CHUNK_LOG_SIZE) {
            Log.i(tag, msg)
            return
        }
        var start = 0
        while (start < msg.length) {
            val end = minOf(start + CHUNK_LOG_SIZE, msg.length)
            Log.i(tag, msg.substring(start, end))
            start = end
        }
    }

    companion object {
        const val DEFAULT_TAG = "HttpLogger"
        private const val HEADER_DIVIDER = "┌──────── HTTP ────────"
        private const val FOOTER_DIVIDER = "└──────── HTTP END ────"

        // 单条日志的拆分阈值
        private const val CHUNK_LOG_SIZE = 3800

        // 默认只记录 <= 2MB 的 Body
        private const val DEFAULT_MAX_BODY_LOG_SIZE = 2L * 1024L * 1024L // 2MB
    }
}
