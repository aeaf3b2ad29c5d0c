/*
 * Holds an account's creationDate as read from Firebase Realtime Database snapshots; unknown
 * fields are ignored.
 */
package xyz.dalvaria.pluvius.trial

import com.google.firebase.database.IgnoreExtraProperties

@IgnoreExtraProperties
class AccountInfo(var creationDate: Long = 0) {
    override fun toString() = "AccountInfo(creationDate=$creationDate)"
}
