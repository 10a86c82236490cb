// Stand-in for Google Play services' Task, as FusedLocationProviderClient.lastLocation returns it: the result is
// known at once, and the listener is called with it on the main thread.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<TResult>(private val result: TResult) {
    fun addOnSuccessListener(listener: (TResult) -> Unit): Task<TResult> {
        Handler(Looper.getMainLooper()).post { listener(result) }
        return this
    }
}
