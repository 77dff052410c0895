/*
 * Turns a vehicle's latitude and longitude into a short street address with the platform Geocoder.
 * On API 33 and newer, the callback lookup is bridged into a coroutine and given up after five
 * seconds; older versions run the blocking call on the IO dispatcher. No geocoder, an I/O or
 * argument error, a timeout, no match or no street name all give null.
 */
package com.cydenia.vehicleconnect.companion

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class AndroidPositionGeocoder(private val context: Context) : PositionGeocoder {
    @Suppress("DEPRECATION")
    override suspend fun resolve(position: VehiclePosition): ApproximateAddress? {
        if (!Geocoder.isPresent()) {
            return null
        }
        val address = try {
            val geocoder = Geocoder(context)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // A timeout returns null here, which the elvis after the catch blocks turns into a
                // null result.
                withTimeoutOrNull(5_000) {
                    suspendCancellableCoroutine { continuation ->
                        geocoder.getFromLocation(
                            position.latitude,
                            position.longitude,
                            1,
                            object : Geocoder.GeocodeListener {
                                override fun onGeocode(addresses: MutableList<Address>) {
                                    continuation.resume(addresses.firstOrNull())
                                }

                                override fun onError(errorMessage: String?) {
                                    continuation.resume(null)
                                }
                            },
                        )
                    }
                }
            } else {
                // The older overload blocks the thread, so it runs off the caller's thread.
                withContext(Dispatchers.IO) {
                    geocoder.getFromLocation(position.latitude, position.longitude, 1)?.firstOrNull()
                }
            }
        } catch (e: IOException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        } ?: return null
        // Without a street there is nothing for the main line, so the result is null even when a
        // locality exists.
        val street = address.thoroughfare ?: return null
        val number = address.subThoroughfare
        // Locality falls back to subAdminArea. Example: "Centro" and "Lima" give "Centro · Lima".
        // Equal values collapse to one, and if both are null the empty string becomes null.
        val area = listOf(address.subLocality, address.locality ?: address.subAdminArea)
            .filterNotNull()
            .distinct()
            .joinToString(" · ")
            .ifBlank { null }
        return ApproximateAddress(
            line = listOfNotNull(street, number).joinToString(", "),
            area = area,
        )
    }
}
