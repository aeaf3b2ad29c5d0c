/*
 * Reads the signed-in user's record under accounts/<uid> and passes it to a callback as an
 * AccountInfo.
 */
package xyz.dalvaria.pluvius.trial

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import timber.log.Timber

object AccountInfoChecker {

    fun loadAccountData(onResult: (AccountInfo) -> Unit) {
        // With no signed-in user, the method returns at once and the callback is never invoked.
        val user = FirebaseAuth.getInstance().currentUser ?: return
        val db = FirebaseDatabase.getInstance()

        Timber.d("UserId = ${user.uid} email = ${user.email}")

        db.reference.child("accounts")
                .child(user.uid)
                .addValueEventListener(object : ValueEventListener {
                    override fun onCancelled(error: DatabaseError) {
                        Timber.e(error.toException())
                    }

                    override fun onDataChange(data: DataSnapshot) {
                        data.getValue(AccountInfo::class.java)?.also(onResult)
                    }
                })
    }

}
