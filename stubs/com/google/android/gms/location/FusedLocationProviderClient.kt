// Stand-in for Google Play services' FusedLocationProviderClient, which can't run here: it hands on to Android's
// LocationManager for the last known GPS position, null when there is none.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.Task

class FusedLocationProviderClient(private val context: Context) {
    val lastLocation: Task<Location?>
        @SuppressLint("MissingPermission")
        get() {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // This reads only the GPS provider's last fix; Play services also fuses other sources.
            return Task(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER))
        }
}
