/*
 * Converts Endpoint to and from a JSON object with keys Address, User, Demographic, ChannelType
 * and Location. The nested objects are delegated to the adapters Moshi supplies for EndpointUser,
 * EndpointDemographic and EndpointLocation. Only ChannelType is tracked in the mask: it is the one
 * field that must not be null. Its absence alone sends construction through the cached synthetic
 * default-argument constructor. On the direct path, the other fields are passed to the primary
 * constructor as read, or as null when absent.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class EndpointJsonAdapter(moshi: Moshi) : JsonAdapter<Endpoint>() {

    private val options: JsonReader.Options =
        JsonReader.Options.of("Address", "User", "Demographic", "ChannelType", "Location")

    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "address")

    private val userAdapter: JsonAdapter<EndpointUser?> = moshi.adapter(EndpointUser::class.java, emptySet(), "user")

    private val demographicAdapter: JsonAdapter<EndpointDemographic?> =
        moshi.adapter(EndpointDemographic::class.java, emptySet(), "demographic")

    /**
     * Typed as a non-null String because ChannelType is the one non-nullable field; the explicit
     * null check in fromJson enforces this.
     */
    private val channelTypeAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "channelType")

    private val locationAdapter: JsonAdapter<EndpointLocation?> =
        moshi.adapter(EndpointLocation::class.java, emptySet(), "location")

    @Volatile
    private var constructorRef: Constructor<Endpoint>? = null

    override fun toString(): String {
        return "GeneratedJsonAdapter(Endpoint)"
    }

    override fun fromJson(reader: JsonReader): Endpoint {
        // Only bit 3, for ChannelType, is ever cleared; the other bits stay set whichever keys
        // appear.
        var mask = -1
        var address: String? = null
        var user: EndpointUser? = null
        var demographic: EndpointDemographic? = null
        var channelType: String? = null
        var location: EndpointLocation? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // Address, User, Demographic and Location accept JSON null and stay null when
                // absent; a repeated key overwrites the earlier value.
                0 -> address = stringAdapter.fromJson(reader)
                1 -> user = userAdapter.fromJson(reader)
                2 -> demographic = demographicAdapter.fromJson(reader)
                3 -> {
                    channelType = channelTypeAdapter.fromJson(reader)
                    // An explicit "ChannelType": null fails at once with an exception naming both
                    // the Kotlin property and the JSON key.
                    if (channelType == null) {
                        throw Util.unexpectedNull("channelType", "ChannelType", reader)
                    } else {
                        mask = mask and 0xFFFFFFF7L.toInt()
                    }
                }
                4 -> location = locationAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        // Mask 0xFFFFFFF7 means ChannelType was read and non-null, so the cast holds and the
        // primary constructor is called directly.
        if (mask == 0xFFFFFFF7L.toInt()) {
            return Endpoint(
                address = address, user = user, demographic = demographic, channelType = channelType as String, location = location
            )
        } else {
            // Reached only when no ChannelType key appeared, so bit 3 of the mask is still set.
            var constructor: Constructor<Endpoint>? = constructorRef
            if (constructor == null) {
                constructor = Endpoint::class.java.getDeclaredConstructor(
                    String::class.java,
                    EndpointUser::class.java,
                    EndpointDemographic::class.java,
                    String::class.java,
                    EndpointLocation::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                )
                    .also { constructorRef = it }
            }
            val result = constructor.newInstance(address, user, demographic, channelType, location, mask, null)
            return result

        }
    }

    /**
     * Writes all five keys in the same order as the options list, each through its own adapter.
     */
    override fun toJson(writer: JsonWriter, value: Endpoint?) {

        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("Address")
        stringAdapter.toJson(writer, value.address)
        writer.name("User")
        userAdapter.toJson(writer, value.user)
        writer.name("Demographic")
        demographicAdapter.toJson(writer, value.demographic)
        writer.name("ChannelType")
        channelTypeAdapter.toJson(writer, value.channelType)
        writer.name("Location")
        locationAdapter.toJson(writer, value.location)
        writer.endObject()
    }

}
