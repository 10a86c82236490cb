// Stand-in for Google Play services' LocationServices, which can't run here: see FusedLocationProviderClient.
package com.google.android.gms.location

import android.app.Activity

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(activity: Activity) = FusedLocationProviderClient(activity)
}
