/*
 * Keeps the app's login state and one shared OkHttp client, with all persisted values held in
 * LimMultiDex.preferences. init reads the stored token and, when it is not blank, restores profile
 * and info from stored JSON; it then builds the client. On HTTPS before Android M, configSSL loads
 * a bundled certificate on a worker thread, stores its trust managers and rebuilds the client
 * around them. sendRequest adds fields to the JSON body, posts it to baseUrl plus the service name
 * and routes the reply's handle field to the adapter. Preferences must be assigned before any get
 * or put, and httpClient must be built before sendRequest.
 */
package com.eltevia.core.util

import android.content.Context
import android.os.Build
import com.google.gson.Gson
import com.eltevia.core.data.UserInfo
import com.eltevia.core.data.UserProfile
import com.eltevia.core.util.LimContext.Companion.SYS_APP_ERR_001
import com.eltevia.core.util.LimContext.Companion.SYS_APP_ERR_002
import com.eltevia.core.util.LimContext.Companion.VERSION_CODE
import com.eltevia.core.util.LimContext.Companion.baseUrl
import com.eltevia.core.util.LimContext.Companion.domainUrl
import com.eltevia.railway.R
import java.io.IOException
import java.net.UnknownHostException
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class LimClient {
    companion object {
        /**
         * Assigned only by initUserInfo; reading either before that throws, since both are
         * lateinit.
         */
        lateinit var info: UserInfo
        lateinit var profile: UserProfile
        /**
         * Becomes true only when init finds a non-blank token and both stored objects parse;
         * removeSessionUser sets it back to false.
         */
        var isLogin: Boolean = false

        private var gson = Gson()
        private lateinit var httpClient: OkHttpClient
        /**
         * Filled by configSSL's worker thread; the trust manager built in initHttpClient reads it
         * with !!, so it must be set before that client checks a certificate.
         */
        internal var trustManagers: Array<TrustManager>? = null

        /**
         * apply writes in the background; a null value removes the key, so a later get returns the
         * empty default.
         */
        fun put(key: String?, value: String?) {
            val prefsEditor = LimMultiDex.preferences.edit()
            prefsEditor.putString(key, value)
            prefsEditor.apply()
        }

        /**
         * A missing key yields an empty string, never null.
         */
        operator fun get(key: String): String =
            LimMultiDex.preferences.getString(key, "")!!

        /**
         * The client is built whether or not a user is restored.
         */
        fun init() {
            get("authorization")?.let { token ->
                if (token.trim() != "") {
                    // A parse failure leaves isLogin unchanged rather than clearing the token.
                    if (initUserInfo()) isLogin = true
                }
            }
            initHttpClient()
        }

        fun configSSL(context: Context) {
            // Older Android versions get the bundled server certificate as trust anchor
            if (baseUrl.startsWith("https") && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Reading the resource and the test handshake are network and disk work, which
                // Android disallows on the main thread that onCreate runs on.
                Thread {
                    val inputStream = context.resources.openRawResource(R.raw.vnclouds_certificate)
                    val certificateFactory = CertificateFactory.getInstance("X.509")
                    val certificate = inputStream.use { certificateFactory.generateCertificate(it) as X509Certificate }
                    val trustStore = KeyStore.getInstance(KeyStore.getDefaultType())
                    // Loading with nulls creates an empty store, so the bundled certificate is its
                    // only trust anchor.
                    trustStore.load(null, null)
                    trustStore.setCertificateEntry("ca", certificate)

                    val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                    trustManagerFactory.init(trustStore)
                    // Stored before initHttpClient runs below, since the trust manager it installs
                    // reads this field.
                    trustManagers = trustManagerFactory.trustManagers

                    val sslContext = SSLContext.getInstance("TLS")
                    sslContext.init(null, trustManagerFactory.trustManagers, null)
                    // initHttpClient picks this factory up through getDefaultSSLSocketFactory.
                    HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)
                    // init may have built the client before these were stored, so build it again.
                    initHttpClient()

                    // This handshake with the API host checks that its certificate matches that
                    // host name. A mismatch, or no network, ends this worker thread without
                    // taking the app down.
                    try {
                        val socket = sslContext.socketFactory.createSocket("api.example", 443) as SSLSocket
                        // Asking for the session runs the handshake if it has not happened yet.
                        val session = socket.session
                        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify("api.example", session)) {
                            val peerName = session.peerPrincipal
                            throw SSLHandshakeException("Expected api.example, found $peerName ")
                        }
                        // Reached only when the handshake and name check both pass.
                        socket.close()
                    } catch (e: IOException) {
                    }
                }.start()
            }
        }

        private fun initUserInfo(): Boolean {
            try {
                // Any parse exception returns false; profile is assigned first, so it may already
                // be replaced when info then fails.
                this.profile = gson.fromJson(get("profile"), UserProfile::class.java)
                this.info = gson.fromJson(get("info"), UserInfo::class.java)
                return true
            } catch (e: Exception) {
                return false
            }
        }

        /**
         * Replaces httpClient on each call, so the later call from configSSL supersedes the one
         * from init.
         */
        private fun initHttpClient() {
            val clientBuilder = OkHttpClient.Builder()
                .connectTimeout(25000, TimeUnit.MILLISECONDS)
                .writeTimeout(15000, TimeUnit.MILLISECONDS)
                .readTimeout(15000, TimeUnit.MILLISECONDS)
            // The interceptor reads os_id and authorization from preferences on every request, so
            // a new token applies without rebuilding the client; unset keys are sent as empty
            // headers, and header() replaces any value of the same name.
            clientBuilder.addInterceptor(Interceptor { chain ->
                var request = chain.request()
                val newRequestBuilder = request.newBuilder()
                newRequestBuilder.header("Accept", "application/json")
                newRequestBuilder.header("Content-Type", "application/json")
                newRequestBuilder.header("Os-Id", get("os_id"))
                newRequestBuilder.header("Authorization", get("authorization"))
                newRequestBuilder.method(request.method, request.body)
                newRequestBuilder.url(request.url)

                request = newRequestBuilder.build()
                chain.proceed(request)
            })

            // Same condition as configSSL. This branch relies on the trust managers that configSSL
            // stores; configSSL builds the client again once they are there.
            if (baseUrl.startsWith("https") && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // This is the factory configSSL installed from the bundled certificate, once it
                // has run.
                val sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
                clientBuilder.sslSocketFactory(sslSocketFactory, object : X509TrustManager {
                    override fun checkClientTrusted(chains: Array<out X509Certificate>, authType: String) {
                        // Only the first X509TrustManager is consulted; break stops the loop once
                        // it returns.
                        for (tr in trustManagers!!) {
                            if (tr is X509TrustManager) {
                                tr.checkClientTrusted(chains, authType)
                                break
                            }
                        }
                    }

                    override fun checkServerTrusted(chains: Array<out X509Certificate>, authType: String) {
                        // As with client checks, only the first X509TrustManager decides.
                        for (tr in trustManagers!!) {
                            try {
                                if (tr is X509TrustManager) {
                                    tr.checkServerTrusted(chains, authType)
                                    break
                                }
                            } catch (e: javax.security.cert.CertificateException) {
                                throw javax.security.cert.CertificateException("Certificate not valid or trusted.")
                            }
                        }
                    }

                    // Unlike the checks, this gathers the issuers of every X509TrustManager.
                    override fun getAcceptedIssuers(): Array<X509Certificate> {
                        val certificates = ArrayList<X509Certificate>()
                        for (tr in trustManagers!!) {
                            if (tr is X509TrustManager) certificates.addAll(tr.acceptedIssuers.asList())
                        }
                        return certificates.toTypedArray()
                    }
                })
            }
            httpClient = clientBuilder.build()
        }

        /**
         * Adds os_type, version_code and session_key to the caller's own object, overwriting those
         * keys if present. The call is asynchronous, and the adapter is called on OkHttp's worker
         * thread, not the caller's.
         */
        @Throws(JSONException::class)
        fun sendRequest(serviceName: String, jsonRequest: JSONObject, adapter: LimCallBackAdapter) {
            with(jsonRequest) {
                put("os_type", "ANDROID")
                put("version_code", VERSION_CODE)
                put("session_key", LimClient.get("session_key"))
            }
            with(jsonRequest.toString()) {
                val mediaType = "application/json;charset=utf-8".toMediaTypeOrNull()
                val body = this.toRequestBody(mediaType)

                // No separator is added, so baseUrl must end in a slash before a name such as
                // ChatService.
                val request = Request.Builder().url("$baseUrl$serviceName")
                    .post(body)
                    .build()

                httpClient.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // An unresolvable host gets the fixed no-network message; other I/O
                        // failures pass their own message, or the exception text when there is
                        // none.
                        if (e is UnknownHostException) adapter.onError("SYS-APP-ERR", SYS_APP_ERR_001)
                        else adapter.onError("SYS-APP-ERR", e.message ?: e.toString())
                    }

                    override fun onResponse(call: Call, response: Response) {
                        try {
                            // The HTTP status is not checked: any body that parses as JSON is
                            // routed by its handle field.
                            JSONObject(response.body!!.string()).let {
                                // A reply without handle makes getString throw, which ends in
                                // JSON-APP-ERR; an unknown value such as "pending" gives
                                // SYS-APP-ERR with SYS_APP_ERR_002.
                                when (it.getString("handle")) {
                                    "on_success" -> adapter.onSuccess(it)
                                    "on_error" -> {
                                        // Both code and message are required; if either is
                                        // missing, JSON-APP-ERR is reported instead.
                                        val errorCode = it.getString("code")
                                        val errMes = it.getString("message")
                                        adapter.onError(errorCode, errMes)
                                    }
                                    else -> adapter.onError("SYS-APP-ERR", SYS_APP_ERR_002)
                                }
                            }
                        } catch (e: JSONException) {
                            adapter.onError("JSON-APP-ERR", e.message!!)
                        }
                    }
                })
            }
        }

        /**
         * Removing these keys makes get return empty strings, so a later init finds no token and
         * leaves isLogin false.
         */
        fun removeSessionUser() {
            put("session_key", null)
            put("authorization", null)
            put("info", null)
            put("routes", null)
            put("servers", null)
            isLogin = false
            // Sockets are stopped after the flag is cleared.
            LimRemoteWebSocket.stopAll()
            LimMediaRemoteSocket.stopAll()
        }

        /**
         * Plain concatenation, so link must carry its own leading slash when domainUrl ends
         * without one.
         */
        fun convertToUrl(link: String): String {
            return "$domainUrl$link"
        }
    }
}
