// Stand-in for the SMS provider's HTTP API (an outside server that can't be had here): a small
// working replacement serving on loopback. SendSingleSMS checks the ApiKey header, the line,
// the receptor and the message and stores each accepted message under a new id;
// GetMessageStatus reports a stored message as DELIVERED when it went to a valid Iranian
// mobile number and as FAILED otherwise.
package smsprovider

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

class SmsProviderServer(private val apiKey: String, private val lineNumber: String) {

    data class Message(val id: Long, val lineNumber: String, val receptor: String, val text: String)

    /** Every accepted message, in order. */
    val messages: MutableList<Message> = Collections.synchronizedList(mutableListOf())
    private val nextId = AtomicLong(1000)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base URL the app's sms_worker_config_table.payamkotah_base_url takes. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/SendSingleSMS") { exchange -> handle(exchange, ::sendSingleSms) }
        server.createContext("/GetMessageStatus") { exchange -> handle(exchange, ::getMessageStatus) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange, action: (JSONObject) -> Pair<Int, JSONObject>) {
        val (code, answer) = when {
            exchange.requestMethod != "POST" -> 405 to failure("method not allowed")
            exchange.requestHeaders.getFirst("ApiKey") != apiKey -> 401 to failure("invalid api key")
            else -> try {
                action(JSONObject(exchange.requestBody.readBytes().decodeToString()))
            } catch (e: Exception) {
                400 to failure("bad request: ${e.message}")
            }
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun sendSingleSms(request: JSONObject): Pair<Int, JSONObject> {
        val line = request.optString("LineNumber")
        val receptor = request.optString("receptor").trim()
        val text = request.optString("message")
        val problem = when {
            line != lineNumber -> "unknown line number"
            receptor.isEmpty() -> "receptor is required"
            text.isBlank() -> "message is required"
            else -> null
        }
        if (problem != null) return 200 to failure(problem)
        val message = Message(nextId.incrementAndGet(), line, receptor, text)
        messages.add(message)
        val sendDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date())
        return 200 to JSONObject()
            .put("isSuccess", true)
            .put("message", "sent")
            .put("value", JSONObject().put("messageId", message.id).put("sendDate", sendDate))
    }

    private fun getMessageStatus(request: JSONObject): Pair<Int, JSONObject> {
        val id = request.getLong("messageId")
        val message = synchronized(messages) { messages.firstOrNull { it.id == id } }
            ?: return 404 to failure("unknown message id $id")
        val delivered = MOBILE.matches(message.receptor)
        return 200 to JSONObject()
            .put("status", if (delivered) "DELIVERED" else "FAILED")
            .put("statusDescription", if (delivered) "delivered to handset" else "invalid receptor")
    }

    private fun failure(message: String) = JSONObject().put("isSuccess", false).put("message", message)

    private companion object {
        val MOBILE = Regex("^(\\+98|0098|0)?9\\d{9}$")
    }
}
