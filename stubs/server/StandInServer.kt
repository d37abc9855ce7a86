// Stand-in for the ParentConnect server behind ServiceFactory, which can't be had here: a local HTTP
// server (the JDK's own) that answers forceupdate, signup and otpVerification, and serves the portal.
package com.pelvolin.parentconnect.server

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlin.random.Random

/**
 * Knows [parents] (phone to parentId) and the [minimumVersion] the app must have; the SMS it
 * sends ends with [appHash]. Listens on localhost at [port], any free one when 0.
 */
class StandInServer(
    private val parents: Map<String, String>,
    private val minimumVersion: String,
    private val appHash: String,
    port: Int = 0,
) {
    /** The calls received, by name, in order. */
    val calls = ArrayList<String>()

    /** The last SMS sent to each phone. */
    val sms = HashMap<String, String>()
    private val otps = HashMap<String, String>()
    private val verified = HashSet<String>()
    private val http = HttpServer.create(InetSocketAddress("localhost", port), 0)
    val url get() = "http://localhost:${http.address.port}/"

    init {
        http.createContext("/") { exchange ->
            val form = ((exchange.requestURI.rawQuery ?: "") + "&" + exchange.requestBody.reader().readText())
                .split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val reply = synchronized(this) { answer(exchange.requestURI.path.trim('/'), form) }
            val body = (reply ?: "").toByteArray()
            exchange.sendResponseHeaders(if (reply == null) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun answer(call: String, form: Map<String, String>): String? {
        calls.add(call)
        val phone = form["phone"]
        val parentId = parents[phone]
        return when (call) {
            "forceupdate" -> JSONObject().put("success", (below(form["version"] ?: "", minimumVersion)).toString())
            "signup" -> when {
                parentId == null -> JSONObject().put("code", 1).put("message", "This number is not registered")
                phone in verified -> JSONObject().put("code", 2).put("message", "Welcome back").put("parentId", parentId)
                else -> {
                    val otp = Random.nextInt(1000, 10000).toString()
                    otps[phone!!] = otp
                    sms[phone] = "<#> Code:$otp\n$appHash".also { println("SMS to $phone: $it") }
                    JSONObject().put("code", 0).put("message", "OTP sent").put("parentId", parentId)
                }
            }
            "otpVerification" -> if (phone != null && form["otp"] == otps[phone] && otps[phone] != null) {
                verified.add(phone)
                JSONObject().put("success", true)
            } else {
                JSONObject().put("success", false).put("message", "The OTP is not valid")
            }
            "portal" -> return "<html><body><h1>Parent portal</h1><p>Parent ${form["parentId"]}</p></body></html>"
            else -> return null
        }.toString()
    }

    /** Whether dotted [version] comes before [minimum], part by part. */
    private fun below(version: String, minimum: String): Boolean {
        val have = version.split('.').map { it.toIntOrNull() ?: 0 }
        val need = minimum.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(have.size, need.size)) {
            val difference = have.getOrElse(i) { 0 } - need.getOrElse(i) { 0 }
            if (difference != 0) return difference < 0
        }
        return false
    }
}
