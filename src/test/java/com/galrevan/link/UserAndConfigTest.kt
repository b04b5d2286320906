/*
 * Robolectric tests for the user cache, phone registration, the I-frame interval request, the
 * frame-control flags and the shared GSON instance. Each test starts from a cleared user and link
 * state and then calls the top-level functions or a UserUnit. For network calls it answers with a
 * mock server from accountServer and uses waitUntil to wait for callbacks that may come later.
 * Several cases shut that server down or send broken bodies, to check that earlier or cached
 * values come back instead.
 */
package com.galrevan.link

import android.os.Build
import com.galrevan.link.constant.Global
import com.galrevan.link.ext.GSON
import com.galrevan.link.mirror.clearLink
import com.galrevan.link.mirror.getIFrameInterval
import com.galrevan.link.mirror.isGlobalFrameControl
import com.galrevan.link.mirror.isPresentationFrameControl
import com.galrevan.link.mirror.requestIFrameInterval
import com.galrevan.link.mirror.setGlobalFrameControl
import com.galrevan.link.mirror.setPresentationFrameControl
import com.galrevan.link.user.AesUtil
import com.galrevan.link.user.UserBean
import com.galrevan.link.user.UserUnit
import com.galrevan.link.user.clearUser
import com.galrevan.link.user.getUser
import com.galrevan.link.user.setUser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UserAndConfigTest {
    /**
     * Global.USER_ID reads "u9" once this record is set, as the first test asserts.
     */
    private val user = UserBean.Data(null, null, 0, "139", null, "t", "u9", "n", null, null)

    @Before
    fun setUp() {
        clearUser()
        clearLink()
    }

    @Test
    fun userCacheKeepsTheUserAndTheGlobalsInStep() {
        setUser(user)
        // Global.user is emptied by hand. getUser must still return the user from its own store
        // and put it back into Global.user.
        Global.user = null
        assertEquals(user, getUser())
        assertEquals(user, Global.user)
        assertEquals("u9", Global.USER_ID)

        setUser(null)
        assertNull(getUser())
        setUser(user)
        clearUser()
        assertNull(getUser())
        assertNull(Global.user)
        assertNull(Global.USER_ID)
    }

    @Test
    fun refreshUserAsksTheServerEvenForTheCachedPhone() {
        val initializer = EyInitializer()
        var before: UserBean.Data? = user
        initializer.refreshUser("13800000000") { before = it }
        // Before startLinked, the callback must already have run with null when refreshUser
        // returns, with no wait.
        assertNull(before)

        startLinked(RuntimeEnvironment.getApplication(), initializer)
        var refreshed: UserBean.Data? = null
        initializer.refreshUser("13800000000") { refreshed = it }
        waitUntil("refreshed") { refreshed != null }
        assertEquals("u1", refreshed!!.userId)
    }

    @Test
    fun registerPostsTheEncryptedPhoneAndFallsBackToTheEarlierUser() {
        val server = accountServer(mapOf("register" to json(USER_JSON)))
        val results = mutableListOf<UserBean.Data?>()
        val unit = UserUnit("app1")

        unit.register("13800000000") { results.add(it) }
        waitUntil("registered") { results.size == 1 }
        assertEquals("u1", results[0]!!.userId)
        // The posted body carries the number as AesUtil.encode gives it, never as plain digits.
        assertEquals(AesUtil.encode("13800000000"), JSONObject(server.takeRequest().body.readUtf8()).getString("phoneNum"))
        // The same number a second time is answered at once from the cache: the request count
        // stays at one and the result equals the first.
        unit.register("13800000000") { results.add(it) }
        assertEquals(1, server.requestCount)
        assertEquals(results[0], results[1])

        unit.register("") { results.add(it) }
        // An empty number gets no callback before this check, so the count stays at two.
        assertEquals(2, results.size)
        // Case by case, a 500 status must hand back the earlier user, and an unparsable body with
        // no earlier user must give null. The dispatcher gives every request that one answer.
        for ((answer, earlier) in listOf(json("{\"statusCode\":500}") to user, json("not json") to null)) {
            clearUser()
            setUser(earlier)
            server.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
                override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest) = answer
            }
            results.clear()
            unit.register("13700000000") { results.add(it) }
            waitUntil("answered") { results.size == 1 }
            assertEquals(earlier, results[0])
        }
        // With the server gone, registering must still call back once. The test does not check
        // what the value is.
        server.shutdown()
        results.clear()
        unit.register("13700000000") { results.add(it) }
        waitUntil("no server") { results.size == 1 }
    }

    @Test
    fun iFrameIntervalFollowsTheBrandAndFallsBackToTheCache() {
        // Five is the interval after clearLink, before any request.
        assertEquals(5, getIFrameInterval())
        // Only the entry named like the upper-cased Build.BRAND counts. Its dur of 2 must win over
        // the other entry's 9.
        val config = """{"statusCode":200,"errorMsg":"","data":[{"name":"other","dur":9},{"name":"${Build.BRAND.uppercase()}","dur":2}]}"""
        val server = accountServer(mapOf("config" to json(config)))
        Global.APP_ID = "app1"
        Global.USER_ID = "u1"

        requestIFrameInterval()
        waitUntil("interval") { Global.iFrameInterval == 2 }
        val body = JSONObject(server.takeRequest().body.readUtf8())
        assertEquals(listOf("app1", "0.0.41", "u1"), listOf(body["appId"], body["appVersion"], body["userId"]))
        assertTrue(body.has("deviceId"))

        server.shutdown()
        // The interval is set to 7 so that the wait can only pass if the request restores the 2
        // cached by the earlier success.
        Global.iFrameInterval = 7
        requestIFrameInterval()
        waitUntil("cached interval") { Global.iFrameInterval == 2 }

        accountServer(mapOf("config" to json("not json")))
        Global.iFrameInterval = 7
        requestIFrameInterval()
        waitUntil("cached interval on a malformed body") { Global.iFrameInterval == 2 }
        assertEquals(2, getIFrameInterval())
    }

    @Test
    fun frameControlFlagsPersistUntilClearLink() {
        setPresentationFrameControl(true)
        setGlobalFrameControl(true)
        assertTrue(isPresentationFrameControl() && isGlobalFrameControl())
        clearLink()
        assertFalse(isPresentationFrameControl() || isGlobalFrameControl())
    }

    private class Ints(val truncated: Int?, val text: Int?, val objectValue: Int?, val primitive: Int)

    @Test
    fun gsonReadsIntsThroughTheIntDeserializer() {
        /**
         * The test expects 3.9 to be cut to 3 and the non-numbers "x" and {} to give null. For the
         * non-null primitive, "y" must give 0.
         */
        val ints = GSON.fromJson("""{"truncated":3.9,"text":"x","objectValue":{},"primitive":"y"}""", Ints::class.java)
        assertEquals(listOf(3, null, null, 0), listOf(ints.truncated, ints.text, ints.objectValue, ints.primitive))
    }
}
