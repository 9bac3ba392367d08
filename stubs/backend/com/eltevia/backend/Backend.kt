// Stand-in for the app's backend, which can't be had here: a small working server on loopback
// (okhttp's MockWebServer) serving the HTTP JSON services (PermissionService, DeviceServices,
// IssueService, ChatService), the WebSocket and the privacy-policy page. Its data comes from
// backend.json beside it and lives in memory. Two smaller stand-ins sit inside it: an SMS gateway
// (outbox, which the log prints) that carries the verify codes, and report(), which takes what a
// railway device would send.
package com.eltevia.backend

import java.io.File
import java.net.InetAddress
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Backend(dataFile: File = File("stubs/backend/backend.json")) : Dispatcher() {

    class Sms(val phone: String, val text: String)

    private class Session(val userId: Int, val osId: Int, val sessionKey: String) {
        var kicked = false
    }

    private class Fail(val code: String, message: String) : Exception(message)

    private class Socket {
        var session: Session? = null
        var monitor = false
        var deviceId = 0
    }

    private val data = JSONObject(dataFile.readText())
    private val server = MockWebServer()
    private val random = SecureRandom()
    private val sessions = HashMap<String, Session>()
    private val codes = HashMap<String, String>()
    private val sockets = HashMap<WebSocket, Socket>()
    private var nextOsId = 100

    /** The SMS gateway's outbox: every verify code sent, newest last. */
    val outbox = ArrayList<Sms>()

    /** Requests whose version_code is below this get LIM-ERR-002. */
    var minVersionCode = data.getInt("min_version_code")

    val address: String
        get() = "http://127.0.0.1:${server.port}"

    /** How many HTTP requests and socket upgrades have come in. */
    val requestCount: Int
        get() = server.requestCount

    fun start(): Backend {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun stop() = server.shutdown()

    fun lastCode(phone: String): String = outbox.last { it.phone == phone }.text.takeLast(6)

    /** The push token stored for the device with this Os-Id. */
    fun fireBaseToken(osId: String): String? =
        synchronized(this) { userOs().find { it.getString("os_id") == osId }?.optString("fire_base_token", null) }

    override fun dispatch(request: RecordedRequest): MockResponse {
        if ("websocket".equals(request.getHeader("Upgrade"), true)) {
            return MockResponse().withWebSocketUpgrade(socketListener)
        }
        if (request.method == "GET" && request.path == "/privacy-policy") {
            return MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(PRIVACY_POLICY)
        }
        if (request.method != "POST") return MockResponse().setResponseCode(404)
        val answer = try {
            val body = JSONObject(request.body.readUtf8())
            val service = request.path.orEmpty().trim('/')
            synchronized(this) {
                handle(service, body, request.getHeader("Authorization").orEmpty(), request.getHeader("Os-Id").orEmpty())
            }.put("handle", "on_success")
        } catch (e: Fail) {
            error(e.code, e.message!!)
        } catch (e: JSONException) {
            error(REFUSED, "Yêu cầu không hợp lệ")
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toString())
    }

    private fun error(code: String, message: String) =
        JSONObject().put("handle", "on_error").put("code", code).put("message", message)

    private fun handle(service: String, body: JSONObject, authorization: String, osId: String): JSONObject {
        if (body.optInt("version_code") < minVersionCode) {
            throw Fail("LIM-ERR-002", "Phiên bản ứng dụng đã cũ, vui lòng cập nhật")
        }
        val method = body.optString("method")
        if (service == "PermissionService") when (method) {
            "login" -> {
                val user = users().find { it.getString("email").equals(body.optString("user_name"), true) }
                if (user == null || user.getString("pass_word") != body.optString("pass_word")) {
                    throw Fail(REFUSED, "Email hoặc mật khẩu không đúng")
                }
                return login(user, body, osId)
            }
            "login_with_phone" -> {
                sendCode("login", userByPhone(body.optString("phone")).getString("phone"))
                return JSONObject()
            }
            "do_login_with_phone" -> {
                val user = userByPhone(body.optString("phone"))
                checkCode("login", user.getString("phone"), body)
                return login(user, body, osId)
            }
        }
        val session = session(authorization)
        val user = users().first { it.getInt("id") == session.userId }
        val os = userOs().first { it.getInt("id") == session.osId }
        return when ("$service/$method") {
            "PermissionService/logout" -> {
                sessions.remove(authorization)
                JSONObject()
            }
            "PermissionService/update_fire_base_token" -> {
                os.put("fire_base_token", body.getString("token"))
                JSONObject()
            }
            "PermissionService/on_generate_otp" ->
                JSONObject().put("otp_code", otp(user.getInt("id"), System.currentTimeMillis()))
            "PermissionService/get_verify_code" -> {
                sendCode("pass", ownPhone(user, body))
                JSONObject()
            }
            "PermissionService/do_change_pass_word" -> {
                checkCode("pass", ownPhone(user, body), body)
                user.put("pass_word", body.getString("new_password"))
                sessions.remove(authorization)
                JSONObject()
            }
            "PermissionService/on_load_auth_phone" ->
                if (os.optBoolean("is_auth")) userOsList(user) else JSONObject().put("is_auth", false)
            "PermissionService/get_auth_phone_verify_code" -> {
                sendCode("auth", ownPhone(user, body))
                JSONObject()
            }
            "PermissionService/do_auth_phone" -> {
                checkCode("auth", user.getString("phone"), body)
                os.put("is_auth", true)
                userOsList(user)
            }
            "PermissionService/do_log_out_os" -> {
                if (!os.optBoolean("is_auth")) throw Fail(REFUSED, "Thiết bị chưa được xác thực")
                val target = userOs().find { it.getInt("id") == body.optInt("user_os_id") && it.getInt("user_id") == user.getInt("id") }
                    ?: throw Fail(REFUSED, "Không tìm thấy thiết bị")
                val all = data.getJSONArray("user_os")
                all.remove((0 until all.length()).first { all.getJSONObject(it) === target })
                sessions.values.filter { it.osId == target.getInt("id") }.forEach { it.kicked = true }
                JSONObject()
            }
            "DeviceServices/get_device_by_user" -> JSONObject().put("devices", JSONArray(devicesOf(user)))
            "DeviceServices/get_device_infor_by_id" -> {
                val device = devicesOf(user).find { it.getInt("id") == body.optInt("device_id") }
                    ?: throw Fail(REFUSED, "Không tìm thấy thiết bị")
                val sensors = list("sensors").filter { it.getInt("device_id") == device.getInt("id") }
                    .sortedWith(compareBy({ it.getInt("m_type_group_id") }, { it.getInt("id") }))
                JSONObject().put("infor", device).put("sensors", JSONArray(sensors))
            }
            "IssueService/get_user_issue" ->
                JSONObject().put("issues", JSONArray(issuesOf(user).map { issueJson(it, user) }))
            "IssueService/get_issue_detail" -> {
                val issue = issuesOf(user).find { it.getInt("issue_id") == body.optInt("issue_id") }
                    ?: throw Fail(REFUSED, "Không tìm thấy sự cố")
                val readBy = issue.getJSONArray("read_by")
                if (user.getInt("id") !in ints(readBy)) readBy.put(user.getInt("id"))
                val actions = actionsOf(issue).map { action ->
                    val author = users().first { it.getInt("id") == action.getInt("user_id") }
                    JSONObject(action.toString())
                        .put("full_name", author.getString("first_name") + " " + author.getString("last_name"))
                        .put("user_photo", author.getString("user_photo"))
                }
                JSONObject().put("issue", issueJson(issue, user)).put("actions", JSONArray(actions))
            }
            "ChatService/load_contacts" -> {
                val contacts = users().filter {
                    it.getInt("customer_id") == user.getInt("customer_id") && it.getInt("id") != user.getInt("id")
                }.map { pick(it, "id", "first_name", "last_name", "phone", "specialize", "user_photo") }
                JSONObject().put("contacts", JSONArray(contacts))
            }
            else -> throw Fail(REFUSED, "Chức năng không được hỗ trợ")
        }
    }

    /**
     * A railway device's report: "status" or "action_status" updates the device and reaches the
     * monitoring sockets of its users; "handle" (on_send_data, on_on_change, on_get_test) with
     * readings keyed by sensor code under "body" updates the sensors and reaches the sockets
     * connected to this device.
     */
    fun report(deviceId: Int, report: JSONObject) = synchronized(this) {
        val device = list("devices").first { it.getInt("id") == deviceId }
        for ((key, handle) in listOf("status" to "on_status_change", "action_status" to "on_railway_change")) {
            if (!report.has(key)) continue
            device.put(key, report.getString(key))
            val message = JSONObject().put("handle", handle).put("device_id", deviceId).put(key, report.getString(key))
            liveSockets().filter { (_, socket) ->
                socket.monitor && users().any { it.getInt("id") == socket.session!!.userId && device.getInt("route_id") in ints(it.getJSONArray("routes")) }
            }.forEach { (webSocket, _) -> webSocket.send(message.toString()) }
        }
        if (report.has("body")) {
            val body = report.getJSONObject("body")
            list("sensors").filter { it.getInt("device_id") == deviceId && body.has(it.getString("code")) }
                .forEach { it.put("value", body.getDouble(it.getString("code"))) }
            val message = JSONObject().put("handle", report.getString("handle")).put("device_id", deviceId).put("body", body)
            liveSockets().filter { it.value.deviceId == deviceId }.forEach { (webSocket, _) -> webSocket.send(message.toString()) }
        }
    }

    /** The six-digit one-time code of a user for the 30-second window that holds timeMillis. */
    fun otp(userId: Int, timeMillis: Long): String {
        val secret = users().first { it.getInt("id") == userId }.getString("otp_secret")
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(secret.toByteArray(), "HmacSHA1"))
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 30_000).array())
        val offset = hash.last().toInt() and 0x0f
        val binary = ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
        return "%06d".format(binary % 1_000_000)
    }

    private val socketListener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@Backend) {
            val message = try { JSONObject(text) } catch (e: JSONException) { return }
            val socket = sockets.getOrPut(webSocket) { Socket() }
            when (message.optString("handle")) {
                "announce" -> {
                    socket.session = sessions.values.find { it.sessionKey == message.optString("auth_token") && !it.kicked }
                    webSocket.send(JSONObject().put("handle", if (socket.session != null) "on_announce" else "on_announce_false").toString())
                }
                "monitor" -> socket.monitor = socket.session != null
                "connect_device" -> socket.deviceId = if (socket.session != null) message.optInt("device_id") else 0
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(this@Backend) { sockets.remove(webSocket) }
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(this@Backend) { sockets.remove(webSocket) }
        }
    }

    private fun liveSockets() = sockets.filter { (_, socket) ->
        socket.session.let { it != null && !it.kicked && it in sessions.values }
    }

    private fun login(user: JSONObject, body: JSONObject, osId: String): JSONObject {
        val os = userOs().find { it.getInt("user_id") == user.getInt("id") && it.getString("os_id") == osId }
            ?: JSONObject().put("id", nextOsId++).put("user_id", user.getInt("id")).put("os_id", osId).put("is_auth", false)
                .also { data.getJSONArray("user_os").put(it) }
        os.put("os_type", body.optString("os_type", "Other"))
        for (key in listOf("device_name", "device_build", "device_model", "device_product", "device_manufacturer")) {
            os.put(key, body.optString(key))
        }
        val session = Session(user.getInt("id"), os.getInt("id"), token())
        val authorization = token()
        sessions[authorization] = session
        val routeIds = ints(user.getJSONArray("routes"))
        val server = JSONObject().put("id", 1).put("api_port", server.port).put("wss_port", server.port)
            .put("is_ssl", false).put("domain", "127.0.0.1").put("type", "1")
        return JSONObject()
            .put("session_key", session.sessionKey)
            .put("authorization", authorization)
            .put("infor", pick(user, "first_name", "last_name", "email"))
            .put("profile", pick(user, "id", "department_id", "customer_id", "phone", "user_photo", "position", "specialize"))
            .put("routes", JSONArray(list("routes").filter { it.getInt("id") in routeIds }))
            .put("servers", JSONArray().put(server))
    }

    private fun session(authorization: String): Session {
        val session = sessions[authorization] ?: throw Fail("LIM-ERR-003", "Phiên đăng nhập đã hết hạn, vui lòng đăng nhập lại")
        if (session.kicked) {
            sessions.remove(authorization)
            throw Fail("LIM-ERR-004", "Thiết bị đã bị đăng xuất từ thiết bị khác")
        }
        return session
    }

    private fun userByPhone(phone: String) =
        users().find { it.getString("phone") == phone } ?: throw Fail(REFUSED, "Số điện thoại chưa được đăng ký")

    private fun ownPhone(user: JSONObject, body: JSONObject): String {
        if (user.getString("phone") != body.optString("phone")) throw Fail(REFUSED, "Số điện thoại không đúng với tài khoản")
        return user.getString("phone")
    }

    private fun sendCode(purpose: String, phone: String) {
        val code = "%06d".format(random.nextInt(1_000_000))
        codes["$purpose:$phone"] = code
        val sms = Sms(phone, "Ma xac thuc LIM: $code")
        outbox.add(sms)
        println("[SMS stand-in] to ${sms.phone}: ${sms.text}")
    }

    private fun checkCode(purpose: String, phone: String, body: JSONObject) {
        if (codes["$purpose:$phone"] != body.optString("verify_code")) throw Fail(REFUSED, "Mã xác thực không đúng")
        codes.remove("$purpose:$phone")
    }

    private fun userOsList(user: JSONObject): JSONObject {
        val list = userOs().filter { it.getInt("user_id") == user.getInt("id") }.map {
            pick(it, "id", "os_type", "is_auth", "device_name", "device_build", "device_model", "device_product", "device_manufacturer")
        }
        return JSONObject().put("is_auth", true).put("list_user_os", JSONArray(list))
    }

    private fun devicesOf(user: JSONObject): List<JSONObject> {
        val routes = list("routes").filter { it.getInt("id") in ints(user.getJSONArray("routes")) }
        return list("devices").mapNotNull { device ->
            val route = routes.find { it.getInt("id") == device.getInt("route_id") } ?: return@mapNotNull null
            JSONObject(device.toString()).put("route_name", route.getString("name")).put("route_code", route.getString("code"))
        }.sortedWith(compareBy({ it.getInt("route_id") }, { it.getInt("id") }))
    }

    private fun issuesOf(user: JSONObject): List<JSONObject> {
        val deviceIds = devicesOf(user).map { it.getInt("id") }
        return list("issues").filter { it.getInt("device_id") in deviceIds }.sortedByDescending { it.getString("create_date") }
    }

    private fun actionsOf(issue: JSONObject) =
        list("actions").filter { it.getInt("issue_id") == issue.getInt("issue_id") }.sortedBy { it.getString("create_date") }

    private fun issueJson(issue: JSONObject, user: JSONObject): JSONObject {
        val device = devicesOf(user).first { it.getInt("id") == issue.getInt("device_id") }
        val department = list("departments").first { it.getInt("id") == issue.getInt("department_id") }
        val author = users().first { it.getInt("id") == issue.getInt("user_id") }
        val last = actionsOf(issue).lastOrNull()
        return pick(issue, "issue_id", "user_id", "code", "content", "create_date", "issue_status", "department_id")
            .put("is_read", user.getInt("id") in ints(issue.getJSONArray("read_by")))
            .put("last_action_id", last?.getInt("action_id") ?: 0)
            .put("last_action_type", last?.getString("type") ?: "")
            .put("last_action_date", last?.getString("create_date") ?: "")
            .put("device_name", device.getString("name"))
            .put("route_name", device.getString("route_name"))
            .put("route_code", device.getString("route_code"))
            .put("department_name", department.getString("name"))
            .put("user_photo", author.getString("user_photo"))
    }

    private fun users() = list("users")

    private fun userOs() = list("user_os")

    private fun list(name: String): List<JSONObject> {
        val array = data.getJSONArray(name)
        return (0 until array.length()).map { array.getJSONObject(it) }
    }

    private fun ints(array: JSONArray) = (0 until array.length()).map { array.getInt(it) }

    private fun pick(from: JSONObject, vararg keys: String): JSONObject {
        val to = JSONObject()
        for (key in keys) if (from.has(key)) to.put(key, from.get(key))
        return to
    }

    private fun token() = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    companion object {
        private const val REFUSED = "LIM-ERR-001"
        private const val PRIVACY_POLICY = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Chính sách bảo mật</title></head>" +
            "<body><h1>Chính sách bảo mật</h1><p>Ứng dụng chỉ dùng thông tin tài khoản và thiết bị để giám sát gác chắn " +
            "và liên lạc khi có sự cố.</p></body></html>"
    }
}
