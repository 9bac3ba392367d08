package com.eltevia.core.util

import android.content.Context

/**
 * baseUrl (with port and trailing slash) serves service calls. domainUrl serves links built by
 * convertToUrl.
 */
class LimContext {
    companion object {
        const val app_title: String = "LIM | ASSISTANCE SYSTEM"
        // Both addresses are settings: the JVM properties lim.baseUrl and lim.domainUrl point them
        // at another server, such as the backend stand-in on this machine.
        val baseUrl: String get() = System.getProperty("lim.baseUrl", "https://api.example:8443/")
        const val PREFERENCE_NAME: String = "LIM_ASSISTANCE_SYSTEM"
        const val MODE_PRIVATE: Int = Context.MODE_PRIVATE
        /**
         * Sent with every request as "version_code".
         */
        const val VERSION_CODE: Int = 410

        val domainUrl: String get() = System.getProperty("lim.domainUrl", "https://api.example")
        const val playStoreLink = "https://play.google.com/store/apps/details?id=com.eltevia.railway"
        const val REQUEST_PERMISSION_PHONE_STATE = 671;

        // HandleFail
        const val SYS_APP_ERR_001: String = "Kết nối mạng chưa sẵn sàng"
        const val SYS_APP_ERR_002: String = "Dữ liệu trả về chưa được định nghĩa"

        // Services
        const val PERMISSION_SERVICE: String = "PermissionService"
        const val CHAT_SERVICE: String = "ChatService"
        const val DEVICE_SERVICE: String = "DeviceServices"
        const val ISSUE_SERVICE: String = "IssueService"
    }
}
