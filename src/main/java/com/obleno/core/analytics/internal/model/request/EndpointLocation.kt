/*
 * Models the location block of an endpoint and fills itself from the device when created. If
 * fine-location permission is granted, it takes the most accurate last known fix among enabled
 * providers and stores the coordinates through limitToDecimals. It then reverse-geocodes the raw
 * fix for postal code, city, region and country. The JSON adapter constructs it too, so this
 * lookup also runs during deserialization. Any exception ends the lookup silently.
 */
package com.obleno.core.analytics.internal.model.request

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import com.ad.core.AdSDK
import com.ad.core.utils.common.PermissionUtils
import com.ad.core.utils.common.extension.limitToDecimals
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class EndpointLocation {

    @Json(name = "Latitude")
    var latitude: Double? = null
    @Json(name = "Longitude")
    var longitude: Double? = null

    @Json(name = "PostalCode")
    var postalCode: String? = null
    @Json(name = "City")
    var city: String? = null

    @Json(name = "Region")
    var region: String? = null
    @Json(name = "Country")
    var country: String? = null

    /**
     * Runs on every construction; with no application context or no permission, every field stays
     * null.
     */
    init {

        try {

            AdSDK.applicationContext?.let { context ->
                if (PermissionUtils.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                    val providers = locationManager?.getProviders(true)

                    providers?.let { providersList ->

                        // Pick the most accurate last known location among the enabled providers
                        var location: Location? = null

                        for (provider in providersList) {
                            val candidate = locationManager?.getLastKnownLocation(provider) ?: continue
                            // A lower accuracy value is a smaller error radius, so between fixes
                            // of 12 and 40 the 12 wins; on a tie the provider listed first is
                            // kept.
                            if (location == null || candidate.accuracy < location.accuracy) location = candidate
                        }

                        location?.let { nonNullLocation ->

                            latitude = limitToDecimals(nonNullLocation.latitude, 1)
                            longitude = limitToDecimals(nonNullLocation.longitude, 1)

                            // Geocoder gets the unrounded coordinates, not the stored ones, and
                            // asks for at most one result; if this call throws, latitude and
                            // longitude keep their values while the address fields stay null.
                            val addresses: MutableList<Address>? = Geocoder(context).getFromLocation(nonNullLocation.latitude, nonNullLocation.longitude, 1)

                            addresses?.firstOrNull()?.let { address ->
                                postalCode = address.postalCode
                                city = address.locality
                                region = address.adminArea
                                country = address.countryCode
                            }

                        }

                    }

                }
            }

        } catch (ex: Exception) {
            // Do nothing
        }

    }

}
