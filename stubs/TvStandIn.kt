// Stand-in for the Samsung TV (a device, not rebuilt here): the remote-control WebSocket on port 8002,
// over TLS with a certificate made at start, answering each connection as a TV that allowed it
// (or, with --timeout, as one whose viewer never pressed allow) and printing what the app sends.
// Start: TvStandIn [--timeout]; it listens on 127.0.0.1.
package stubs

import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class TvStandIn(timeOut: Boolean = false) {
    val token = UUID.randomUUID().toString()
    /** Every request path and message, in the order they came, as printed. */
    val heard = LinkedBlockingQueue<String>()
    private val answer = if (timeOut) """{"event":"ms.channel.timeOut"}"""
        else """{"event":"ms.channel.connect","data":{"token":"$token"}}"""
    private val server = MockWebServer()

    private fun report(line: String) { println(line); heard.add(line) }

    fun start(): TvStandIn {
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                report(request.path ?: "")
                return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.send(answer) }
                    override fun onMessage(webSocket: WebSocket, text: String) = report(text)
                })
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 8002)
        return this
    }

    fun stop() = server.shutdown()
}

fun main(args: Array<String>) {
    TvStandIn("--timeout" in args).start()
    println("TV stand-in on wss://127.0.0.1:8002")
    Thread.currentThread().join()
}
