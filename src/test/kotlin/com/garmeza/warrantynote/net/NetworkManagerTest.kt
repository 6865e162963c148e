/*
 * Runs NetworkManager against a local MockWebServer. Each test starts the server on loopback,
 * resets the singleton and calls init with the server's /api/ URL as base. It then builds ItemApi
 * through createService and reads both the requests the server recorded and the entries logged
 * under the HttpLogger tag. Resetting again after each test keeps one test's init from reaching
 * another.
 */
package com.garmeza.warrantynote.net

import com.garmeza.warrantynote.TestSupport
import com.garmeza.warrantynote.net.http.NetworkManager
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class NetworkManagerTest {

    /**
     * A data class, so assertEquals compares decoded bodies field by field.
     */
    data class Item(val id: Int, val name: String)

    /** A service as a caller of NetworkManager declares it. */
    interface ItemApi {
        @GET("items/{id}")
        fun item(@Path("id") id: Int): Call<Item>

        @POST("items")
        fun save(@Body item: Item, @Header("Accept-Language") language: String): Call<Item>
    }

    private val server = MockWebServer()

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port, so server.url gives the real address.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // The pre-init test depends on this reset; without it, an init from another test would
        // still be in effect.
        NetworkManager.resetForTest()
        ShadowLog.clear()
    }

    @After
    fun tearDown() {
        server.shutdown()
        NetworkManager.resetForTest()
    }

    private fun init(enableLog: Boolean) =
        NetworkManager.init(TestSupport.app, baseUrl = server.url("/api/").toString(), enableLog = enableLog)

    private fun logs() = ShadowLog.getLogsForTag("HttpLogger").map { it.msg }

    @Test
    fun servicesDecodeJsonAndSendTheCommonHeadersKeepingTheirOwn() {
        init(enableLog = true)
        server.enqueue(MockResponse().setBody("""{"id":7,"name":"冰箱"}""").addHeader("Content-Type", "application/json"))
        // This response sets no Content-Type, yet the second call below still decodes it into an
        // Item.
        server.enqueue(MockResponse().setBody("""{"id":8,"name":"电视"}"""))
        val api = NetworkManager.createService<ItemApi>()

        assertEquals(Item(7, "冰箱"), api.item(7).execute().body())
        val get = server.takeRequest()
        assertEquals("/api/items/7", get.path)
        assertEquals("application/json", get.getHeader("Accept"))
        // Neither header is declared on ItemApi.item, so both come from the common header
        // interceptor.
        assertEquals("zh-CN", get.getHeader("Accept-Language"))

        assertEquals(Item(8, "电视"), api.save(Item(8, "电视"), "en").execute().body())
        val post = server.takeRequest()
        // The per-call "en" is kept, while Accept, which the call leaves unset, still gets the
        // common value.
        assertEquals("en", post.getHeader("Accept-Language"))
        assertEquals("application/json", post.getHeader("Accept"))
        // The request body must be exactly what NetworkManager's own Gson writes for the same
        // Item.
        assertEquals(NetworkManager.gson().toJson(Item(8, "电视")), post.body.readUtf8())
    }

    @Test
    fun loggerRecordsRequestAndResponseAndSplitsALongBody() {
        init(enableLog = true)
        // 9000 characters plus the JSON around them take at least three log entries of at most
        // 3800 characters, and counting every 'x' proves no chunk was lost or repeated.
        val long = "x".repeat(9000)
        server.enqueue(MockResponse().setBody("""{"id":1,"name":"$long"}"""))
        server.enqueue(MockResponse().setResponseCode(404).setBody("missing"))
        val api = NetworkManager.createService<ItemApi>()

        api.save(Item(1, "台灯"), "zh-CN").execute()
        val url = server.url("/api/items")
        // The first entry is the request: the arrow, method and full URL, followed by the JSON
        // body.
        val request = logs().first()
        assertTrue(request.contains("→ POST $url"))
        assertTrue(request.contains("""{"id":1,"name":"台灯"}"""))
        val response = logs().drop(1)
        assertTrue(response.size >= 3)
        assertTrue(response.all { it.length <= 3800 })
        assertTrue(response.first().startsWith("← 200 OK $url"))
        assertEquals(9000, response.joinToString("").count { it == 'x' })

        // Cleared so that last() below can only be an entry from the 404 call.
        ShadowLog.clear()
        assertEquals(404, api.item(2).execute().code())
        assertTrue(logs().last().contains("← 404"))
        // The error body is logged along with the status code.
        assertTrue(logs().last().contains("missing"))
    }

    @Test
    fun nothingIsLoggedWhenLoggingIsOff() {
        init(enableLog = false)
        server.enqueue(MockResponse().setBody("""{"id":3,"name":"灯"}"""))
        assertEquals(3, NetworkManager.createService<ItemApi>().item(3).execute().body()!!.id)
        // With logging off, nothing at all is written under the tag.
        assertEquals(emptyList<String>(), logs())
    }

    @Test
    fun createServiceAndGsonBeforeInitFailWithTheirMessages() {
        // No init has run since setUp's reset, so both calls must fail with these exact messages.
        val service = runCatching { NetworkManager.createService<ItemApi>() }.exceptionOrNull()
        assertTrue(service is IllegalStateException)
        assertEquals("NetworkManager 必须先在 Application.onCreate 中调用 init() 初始化", service!!.message)
        val gson = runCatching { NetworkManager.gson() }.exceptionOrNull()
        assertEquals("NetworkManager 必须先 init() 后才能使用 gson()", gson!!.message)
    }
}
