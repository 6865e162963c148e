/*
 * Holds one process-wide OkHttpClient, Retrofit and lenient Gson. init builds them once, and
 * createService and gson read them but throw IllegalStateException until init has run. Once the
 * flag is set, later init calls change nothing, even with another baseUrl, until resetForTest
 * clears it.
 */
package com.garmeza.warrantynote.net.http

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 单例网络管理器，基于 OkHttp + Retrofit。
 *
 *   - 在 Application/入口调用一次 [init] 完成初始化；
 *   - 通过 [createService] 获取 Retrofit 接口实例。
 */
object NetworkManager {

    /**
     * Volatile so that the unsynchronized createService and gson see the flag, which is written
     * only after all three fields are assigned.
     */
    @Volatile
    private var initialized: Boolean = false

    private lateinit var okHttpClient: OkHttpClient
    private lateinit var retrofit: Retrofit
    private lateinit var gson: Gson

    @Synchronized
    fun init(
        context: Context,
        baseUrl: String = "https://api.service.example/api/",
        enableLog: Boolean = true,
    ) {
        if (initialized) return
        gson = GsonBuilder()
            .setLenient()
            .create()

        // Application interceptors run in the order they were added, so HttpLogger logs the
        // request before CommonHeaderInterceptor receives it. Anything that interceptor changes is
        // therefore absent from the log.
        val interceptors = mutableListOf<Interceptor>().apply {
            if (enableLog) add(HttpLogger())
            add(CommonHeaderInterceptor())
        }

        okHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .apply { interceptors.forEach(::addInterceptor) }
            .build()

        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        initialized = true
    }

    inline fun <reified T : Any> createService(): T = createService(T::class.java)

    fun <T : Any> createService(serviceClass: Class<T>): T {
        check(initialized) { "NetworkManager 必须先在 Application.onCreate 中调用 init() 初始化" }
        return retrofit.create(serviceClass)
    }

    /**
     * 测试专用：重置初始化状态，允许在不同测试中切换 baseUrl。
     *   - 生产代码不应调用。
     */
    @Synchronized
    fun resetForTest() {
        // Only the flag is cleared, and the previous client, Retrofit and Gson stay assigned until
        // the next init replaces them.
        initialized = false
    }

    fun gson(): Gson {
        check(initialized) { "NetworkManager 必须先 init() 后才能使用 gson()" }
        return gson
    }
}
