/*
 * Converts EndpointLocation to and from a JSON object with six optional keys. EndpointLocation has
 * no constructor parameters, so fromJson first collects each value together with a flag for its
 * key. It then creates an instance, whose initializer may already have filled fields from the
 * device, and overwrites only the fields whose keys were present. toJson writes all six keys in a
 * fixed order.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class EndpointLocationJsonAdapter(moshi: Moshi) : JsonAdapter<EndpointLocation>() {

    /**
     * The order must match the when branches in fromJson: index 0 is "City" and 5 is "Region".
     */
    private val options: JsonReader.Options = JsonReader.Options.of("City", "Country", "Latitude", "Longitude", "PostalCode", "Region")

    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "city")
    /**
     * javaObjectType asks for the boxed Double, so a JSON null maps to a null latitude or
     * longitude instead of failing as a primitive would.
     */
    private val doubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType, emptySet(), "latitude")

    override fun fromJson(reader: JsonReader): EndpointLocation {

        var city: String? = null
        var country: String? = null
        var latitude: Double? = null
        var longitude: Double? = null
        var postalCode: String? = null
        var region: String? = null

        // The flags tell an absent key from one present with JSON null: both leave the local value
        // null, but only a present key replaces the field.
        var citySet = false
        var countrySet = false
        var latitudeSet = false
        var longitudeSet = false
        var postalCodeSet = false
        var regionSet = false

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    city = stringAdapter.fromJson(reader)
                    citySet = true
                }
                1 -> {
                    country = stringAdapter.fromJson(reader)
                    countrySet = true
                }
                2 -> {
                    latitude = doubleAdapter.fromJson(reader)
                    latitudeSet = true
                }
                3 -> {
                    longitude = doubleAdapter.fromJson(reader)
                    longitudeSet = true
                }
                4 -> {
                    postalCode = stringAdapter.fromJson(reader)
                    postalCodeSet = true
                }
                5 -> {
                    region = stringAdapter.fromJson(reader)
                    regionSet = true
                }

            }
        }
        reader.endObject()
        // Construction runs the initializer, so this may query location services and the geocoder.
        val result = EndpointLocation()

        return result.apply {
            // For example, {"City": null} sets a device-derived city to null, while omitting City
            // keeps the device-derived value.
            this.city = if (citySet) city else this.city
            this.country = if (countrySet) country else this.country
            this.latitude = if (latitudeSet) latitude else this.latitude
            this.longitude = if (longitudeSet) longitude else this.longitude
            this.postalCode = if (postalCodeSet) postalCode else this.postalCode
            this.region = if (regionSet) region else this.region
        }
    }

    /**
     * Keys are written in the same order as the options list.
     */
    override fun toJson(writer: JsonWriter, value: EndpointLocation?) {

        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("City")
        stringAdapter.toJson(writer, value.city)
        writer.name("Country")
        stringAdapter.toJson(writer, value.country)
        writer.name("Latitude")
        doubleAdapter.toJson(writer, value.latitude)
        writer.name("Longitude")
        doubleAdapter.toJson(writer, value.longitude)
        writer.name("PostalCode")
        stringAdapter.toJson(writer, value.postalCode)
        writer.name("Region")
        stringAdapter.toJson(writer, value.region)
        writer.endObject()

    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(EndpointLocation)"
    }

}
