package com.brameren.tvremote

import android.app.Activity
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.net.InetAddress
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

/** Finds the remote's views by what they show, taps them and idles the main looper, for tests and the terminal. */
class Screen(val activity: Activity) {
    private fun views(v: View = activity.window.decorView): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    val buttons get() = views().filterIsInstance<Button>()
    val status get() = views().first { it.javaClass == TextView::class.java } as TextView
    val ipField get() = views().filterIsInstance<EditText>()[0]
    val textField get() = views().filterIsInstance<EditText>()[1]

    fun tap(label: String) = buttons.first { it.text == label }.performClick()

    /** Idles the main looper, as the app's other threads post to it, until [done] holds or [ms] pass. */
    fun idle(ms: Long, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        do {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        } while (!done() && System.currentTimeMillis() < end)
    }

    /** Idles until the status starts with [text], then gives the status. */
    fun await(text: String): String {
        idle(10_000) { status.text.startsWith(text) }
        return status.text.toString()
    }

    companion object {
        /** Puts the phone's Wi-Fi at 127.0.0.1, so that a scan probes only this machine. */
        fun wifiOnThisMachine(context: Context) {
            val info = ShadowWifiInfo.newInstance()
            shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"))
            shadowOf(context.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(info)
        }
    }
}
