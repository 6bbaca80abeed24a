package com.brameren.tvremote

import android.content.Context
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import stubs.TvStandIn

@RunWith(RobolectricTestRunner::class)
class RemoteTest {
    /**
     * Kept in fields so that close can shut them down even when an assertion stops a test midway.
     */
    private var tv: TvStandIn? = null
    private var app: ActivityController<MainActivity>? = null

    /**
     * Safe calls skip whatever a test never started; the activity ends in lifecycle order before
     * the server shuts down.
     */
    @After fun close() { app?.pause()?.stop()?.destroy(); tv?.stop() }

    private fun open(): Screen = Screen(Robolectric.buildActivity(MainActivity::class.java).also { app = it }.setup().get())
    private fun tvOn(timeOut: Boolean = false) = TvStandIn(timeOut).start().also { tv = it }
    /**
     * Blocks for up to 10 seconds and gives null when nothing arrives, so the test then fails.
     */
    private fun heard() = tv!!.heard.poll(10, TimeUnit.SECONDS)

    private fun connected(): Screen {
        tvOn()
        val s = open()
        s.ipField.setText("127.0.0.1")
        s.tap("اتصال")
        assertEquals("متصل ✓", s.await("متصل"))
        // Drops the handshake path, so the next heard call returns the next message.
        heard()
        return s
    }

    @Test fun opens() {
        val s = open()
        assertEquals("اكتب الـIP بتاع التلفزيون أو دوّر عليه", s.status.text)
        assertEquals("", s.ipField.text.toString())
    }

    @Test fun connectKeepsIpAndTokenAndSendsTokenNextTime() {
        val s = connected()
        val prefs = s.activity.getSharedPreferences("tv", Context.MODE_PRIVATE)
        assertEquals("127.0.0.1", prefs.getString("ip", null))
        assertEquals(tv!!.token, prefs.getString("token", null))
        // The second connect tap must carry the token kept from the first answer.
        s.tap("اتصال")
        assertTrue(heard().endsWith("&token=" + tv!!.token))
    }

    /**
     * The connect tap fails first with no IP, then with no server listening, and then times out
     * when the server answers with a timeOut event.
     */
    @Test fun connectFailsWithoutIpOrTvAndTimesOutWithoutAllow() {
        val s = open()
        s.tap("اتصال")
        assertTrue(s.await("فشل الاتصال").startsWith("فشل الاتصال: "))
        s.ipField.setText("127.0.0.1")
        s.tap("اتصال")
        assertTrue(s.await("فشل الاتصال").startsWith("فشل الاتصال: "))
        tvOn(timeOut = true)
        s.tap("اتصال")
        assertTrue(s.await("التلفزيون ماردش").startsWith("التلفزيون ماردش. "))
    }

    @Test fun opensConnectedWithKeptIp() {
        tvOn()
        // commit writes synchronously before open, so the activity finds the IP as it starts and
        // connects by itself.
        RuntimeEnvironment.getApplication().getSharedPreferences("tv", Context.MODE_PRIVATE)
            .edit().putString("ip", "127.0.0.1").commit()
        val s = open()
        assertEquals("متصل ✓", s.await("متصل"))
        assertTrue(heard().startsWith("/api/v2/channels/samsung.remote.control?name="))
    }

    @Test fun keysNeedConnectThenReachTv() {
        val s = open()
        s.tap("⏻")
        assertEquals("مش متصل", s.await("مش متصل"))
        // Ends the first activity here, because connected calls open, which replaces app, and
        // close would never reach the old one.
        app!!.pause().stop().destroy()
        val t = connected()
        t.tap("⏻")
        // Compared as exact text, so key order and the quoted "false" must match.
        assertEquals("""{"method":"ms.remote.control","params":{"Cmd":"Click","DataOfCmd":"KEY_POWER","Option":"false","TypeOfRemote":"SendRemoteKey"}}""", heard())
    }

    @Test fun youTubeLaunchesOnTv() {
        connected().tap("YouTube")
        val p = JSONObject(heard()).also { assertEquals("ms.channel.emit", it.getString("method")) }.getJSONObject("params")
        assertEquals("ed.apps.launch", p.getString("event"))
        assertEquals("host", p.getString("to"))
        assertEquals("DEEP_LINK", p.getJSONObject("data").getString("action_type"))
        assertEquals("111299001912", p.getJSONObject("data").getString("appId"))
    }

    @Test fun textGoesAsBase64AndFieldEmpties() {
        val s = connected()
        s.textField.setText("hello")
        s.tap("إرسال")
        val p = JSONObject(heard()).getJSONObject("params")
        assertEquals("SendInputString", p.getString("TypeOfRemote"))
        // This is the Base64 encoding of the five bytes of hello.
        assertEquals("aGVsbG8=", p.getString("Cmd"))
        assertEquals("base64", p.getString("DataOfCmd"))
        assertEquals("", s.textField.text.toString())
    }

    @Test fun scanFindsTvOnThisMachineOrSaysNone() {
        Screen.wifiOnThisMachine(RuntimeEnvironment.getApplication())
        val s = open()
        s.tap("بحث")
        assertTrue(s.await("ملقيتش").startsWith("ملقيتش تلفزيون سامسونج. "))
        tvOn()
        s.tap("بحث")
        assertEquals("لقيت: 127.0.0.1", s.await("لقيت"))
        assertEquals("127.0.0.1", s.ipField.text.toString())
    }
}
