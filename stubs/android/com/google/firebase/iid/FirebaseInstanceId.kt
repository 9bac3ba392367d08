// Stand-in for Firebase's instance id: no Firebase server here, so the token is made locally once
// per process and handed back in an already completed Task.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstanceId private constructor() {
    private val result = object : InstanceIdResult {
        override val id: String = UUID.randomUUID().toString()
        override val token: String = "local-" + UUID.randomUUID().toString().replace("-", "")
    }

    val instanceId: Task<InstanceIdResult>
        get() = Tasks.forResult(result)

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
