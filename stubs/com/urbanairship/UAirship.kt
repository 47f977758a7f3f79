// Stand-in for the push service's SDK singleton (not served here): it holds the opt-in it is given.
package com.urbanairship

class UAirship private constructor() {

    val pushManager = PushManager()

    class PushManager {
        var userNotificationsEnabled = false
            private set

        fun setUserNotificationsEnabled(enabled: Boolean) {
            userNotificationsEnabled = enabled
        }
    }

    companion object {
        private val instance = UAirship()

        @JvmStatic
        fun shared(): UAirship = instance
    }
}
