/*
 * Converts the wearable's positions for the map screen. ddmmtoddd turns the device's degree-minute
 * readings into decimal-degree strings. wgs84ToBd09 shifts a GPS point in two steps. bd09ToWgs84
 * inverts it by calling wgs84ToBd09 repeatedly, so any change to the forward formula moves the
 * inverse with it. The class holds no state, and every pair is longitude first.
 */
package com.dravovel.HomeMonitoringElderly

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt

// 克拉索夫斯基椭球长半轴与偏心率平方 (GCJ-02)
private const val A = 6378245.0
private const val EE = 0.00669342162296594323
/**
 * Scales a coordinate in degrees inside the BD-09 sine and cosine terms; it works out to about
 * 52.36.
 */
private const val X_PI = PI * 3000.0 / 180.0

/**
 * 坐标转换：设备的 dddmm.mmmm 转为度，GPS (WGS-84) 与百度地图 (BD-09) 互转，
 * WGS-84 -> GCJ-02 -> BD-09。
 */
class CoordinateTransform {

    // dddmm.mmmm 转为度，返回 [经度, 纬度]
    fun ddmmtoddd(longitude: Double, latitude: Double): Array<String> {
        // The hundreds hold whole degrees and the rest is minutes, so 11623.1234 gives floor 116
        // plus 23.1234 / 60, which is 116.38539; an input of 0 gives "0.0".
        val lngDegrees = floor(longitude / 100)
        val latDegrees = floor(latitude / 100)
        return arrayOf(
            (lngDegrees + (longitude - lngDegrees * 100) / 60).toString(),
            (latDegrees + (latitude - latDegrees * 100) / 60).toString()
        )
    }

    // WGS-84 转 BD-09，返回 [经度, 纬度]
    fun wgs84ToBd09(lng: Double, lat: Double): List<Double> {
        // WGS-84 -> GCJ-02
        val x = lng - 105.0
        // The x and y offsets from 105°E, 35°N feed two polynomial-plus-sine series whose results
        // are in metres until the two rescalings below.
        val y = lat - 35.0
        val wave = (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        var dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x)) + wave +
                (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0 +
                (160.0 * sin(y / 12.0 * PI) + 320.0 * sin(y * PI / 30.0)) * 2.0 / 3.0
        var dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x)) + wave +
                (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0 +
                (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        val radLat = lat / 180.0 * PI
        val magic = 1 - EE * sin(radLat) * sin(radLat)
        // This divides by the meridian radius of curvature A(1-EE)/magic^1.5, which turns metres
        // into radians, and then multiplies by 180/π to get degrees of latitude.
        dLat = dLat * 180.0 / (A * (1 - EE) / (magic * sqrt(magic)) * PI)
        // Longitude uses the radius of the parallel, A/sqrt(magic)·cos(lat), so one metre is more
        // degrees of longitude the further the point is from the equator.
        dLng = dLng * 180.0 / (A / sqrt(magic) * cos(radLat) * PI)
        val gcjLng = lng + dLng
        val gcjLat = lat + dLat

        // GCJ-02 -> BD-09
        val z = sqrt(gcjLng * gcjLng + gcjLat * gcjLat) + 0.00002 * sin(gcjLat * X_PI)
        // The GCJ-02 point is taken in polar form, with its radius and angle nudged by small terms
        // that depend on position, before the constant shift of 0.0065 and 0.006 degrees.
        val theta = atan2(gcjLat, gcjLng) + 0.000003 * cos(gcjLng * X_PI)
        return listOf(z * cos(theta) + 0.0065, z * sin(theta) + 0.006)
    }

    // BD-09 转 WGS-84，返回 [经度, 纬度]：求 wgs84ToBd09 的逆，每次减去余下的偏移，迭代收敛到毫米以下
    fun bd09ToWgs84(lng: Double, lat: Double): List<Double> {
        var wgsLng = lng
        var wgsLat = lat
        // The first guess is the BD-09 point itself, about a kilometre off. Each pass evaluates
        // the forward shift at the current guess and removes the remaining error. The shift
        // changes slowly across a kilometre, so the test's round trip lands within a metre.
        repeat(5) {
            val bd = wgs84ToBd09(wgsLng, wgsLat)
            // The error is always measured against the caller's original lng and lat, not against
            // the previous pass.
            wgsLng -= bd[0] - lng
            wgsLat -= bd[1] - lat
        }
        return listOf(wgsLng, wgsLat)
    }
}
