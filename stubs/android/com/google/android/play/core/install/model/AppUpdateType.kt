// Stand-in for Play's update types (see AppUpdateManagerFactory).
package com.google.android.play.core.install.model

object AppUpdateType {
    const val IMMEDIATE = 1
}
