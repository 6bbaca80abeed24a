/*
 * Runs the remote as one long Robolectric test that reads standard input until it ends. Each line
 * becomes an IP-field edit, a text-field edit, a restart of the activity or a button tap. After
 * each line it idles and prints the status and the IP.
 */
package com.brameren.tvremote

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Runs the remote under Robolectric, its host here, and taps it from the lines typed on standard input. */
@RunWith(RobolectricTestRunner::class)
class TerminalRemote {
    @Test fun run() {
        Screen.wifiOnThisMachine(RuntimeEnvironment.getApplication())
        var app = Robolectric.buildActivity(MainActivity::class.java).setup()
        var s = Screen(app.get())
        println("buttons: " + s.buttons.joinToString(" ") { it.text })
        println("status: " + s.status.text)
        println("type a button's label, ip ADDRESS, type TEXT or restart")
        // readLine gives null at end of input, which ends the sequence and the test.
        generateSequence(::readLine).forEach { line ->
            when {
                line.startsWith("ip ") -> s.ipField.setText(line.removePrefix("ip ").trim())
                line.startsWith("type ") -> s.textField.setText(line.removePrefix("type "))
                // app and s are replaced together, so later lines act on the new activity.
                line.trim() == "restart" -> {
                    app.pause().stop().destroy()
                    app = Robolectric.buildActivity(MainActivity::class.java).setup()
                    s = Screen(app.get())
                }
                // Button labels are matched against the trimmed line.
                s.buttons.any { it.text == line.trim() } -> s.tap(line.trim())
                else -> println("no such button: $line")
            }
            // A fixed 1.5-second wait with no condition, so a slower answer shows up only in a
            // later status line.
            s.idle(1500)
            println("status: ${s.status.text} | ip: ${s.ipField.text}")
        }
        app.pause().stop().destroy()
    }
}

fun main() {
    // Set before JUnitCore starts, so Robolectric reads it for this run.
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    JUnitCore.main(TerminalRemote::class.java.name) // it ends the process: Robolectric leaves threads behind
}
