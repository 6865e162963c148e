/*
 * Adds each header in COMMON_HEADERS to an outgoing request unless the request already carries
 * that name, so a per-call value wins, then passes the rebuilt request down the chain.
 */
package com.garmeza.warrantynote.net.http

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 公共请求头拦截器：为每个请求补上 JSON 接口共用的请求头。
 *
 *   - 请求自身已设置的同名头保持不变；
 *   - 由 [NetworkManager] 注册在日志拦截器之后。
 */
class CommonHeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()
        COMMON_HEADERS.forEach { (name, value) ->
            if (request.header(name) == null) builder.header(name, value)
        }
        return chain.proceed(builder.build())
    }

    companion object {
        val COMMON_HEADERS = mapOf(
            "Accept" to "application/json",
            "Accept-Language" to "zh-CN",
        )
    }
}
