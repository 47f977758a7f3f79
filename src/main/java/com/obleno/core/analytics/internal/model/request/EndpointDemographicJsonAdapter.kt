/*
 * Converts EndpointDemographic to and from a JSON object whose seven string fields use capitalised
 * keys such as "Make" and "Timezone". fromJson reads keys in any order and records in a bit mask
 * which keys appeared. It then builds the object through the primary constructor, or through
 * Kotlin's synthetic default-argument constructor when some keys were absent. That constructor is
 * found by reflection and cached in constructorRef. toJson writes all seven keys in a fixed order
 * using the one shared string adapter.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class EndpointDemographicJsonAdapter(moshi: Moshi) : JsonAdapter<EndpointDemographic>() {

    /**
     * The index in this list is the value selectName returns, so the order here must match the
     * when branches in fromJson: 0 is "Make" and 6 is "PlatformVersion".
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("Make", "Model", "ModelVersion", "Timezone", "AppVersion", "Platform", "PlatformVersion")

    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "make")

    /**
     * The reflective constructor lookup is done once and reused; volatile makes a value stored by
     * one thread visible to others, and concurrent first calls at worst each perform the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<EndpointDemographic>? = null

    override fun toString(): String {
        return "GeneratedJsonAdapter(EndpointDemographic)"
    }

    override fun fromJson(reader: JsonReader): EndpointDemographic {
        // Bit i stays set while the i-th key is unseen; reading a key clears its bit even when the
        // value is JSON null, so an explicit null is passed through rather than replaced by the
        // default.
        var mask = -1
        var make: String? = null
        var model: String? = null
        var modelVersion: String? = null
        var timeZone: String? = null
        var appVersion: String? = null
        var platform: String? = null
        var platformVersion: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys and their values, nested objects included, are skipped so extra
                    // fields do not fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    make = stringAdapter.fromJson(reader)
                    mask = mask and 0xFFFFFFFEL.toInt()
                }
                1 -> {
                    model = stringAdapter.fromJson(reader)
                    mask = mask and 0xFFFFFFFDL.toInt()
                }
                2 -> {
                    modelVersion = stringAdapter.fromJson(reader)
                    mask = mask and 0xFFFFFFFBL.toInt()
                }
                3 -> {
                    timeZone = stringAdapter.fromJson(reader)
                    mask = mask and 0xFFFFFFF7L.toInt()
                }
                4 -> {
                    appVersion = stringAdapter.fromJson(reader)
                    mask = mask and 0xFFFFFFEFL.toInt()
                }
                5 -> {
                    platform = stringAdapter.fromJson(reader)
                    mask = mask and 0xFFFFFFDFL.toInt()
                }
                6 -> {
                    platformVersion = stringAdapter.fromJson(reader)
                    mask = mask and 0xFFFFFFBFL.toInt()
                }
            }
        }
        reader.endObject()
        // Clearing all of bits 0 to 6 leaves 0xFFFFFF80, meaning every key was present; an object
        // with only Make and Model ends with mask 0xFFFFFFFC and takes the reflective path below.
        if (mask == 0xFFFFFF80L.toInt()) {
            return EndpointDemographic(
                make = make,
                model = model,
                modelVersion = modelVersion,
                timeZone = timeZone,
                appVersion = appVersion,
                platform = platform,
                platformVersion = platformVersion
            )
        }
        var constructor: Constructor<EndpointDemographic>? = constructorRef
        return if (constructor == null) {
            // The parameter list mirrors the synthetic constructor: the seven strings, then the
            // int mask telling which parameters take their declared defaults, then the marker
            // argument, which is passed as null.
            constructor = EndpointDemographic::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            )
                .also { constructorRef = it }
            constructor.newInstance(make, model, modelVersion, timeZone, appVersion, platform, platformVersion, mask, null)
        } else {
            constructor.newInstance(make, model, modelVersion, timeZone, appVersion, platform, platformVersion, mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value: EndpointDemographic?) {

        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("Make")
        stringAdapter.toJson(writer, value.make)
        writer.name("Model")
        stringAdapter.toJson(writer, value.model)
        writer.name("ModelVersion")
        stringAdapter.toJson(writer, value.modelVersion)
        writer.name("Timezone")
        stringAdapter.toJson(writer, value.timeZone)
        writer.name("AppVersion")
        stringAdapter.toJson(writer, value.appVersion)
        writer.name("Platform")
        stringAdapter.toJson(writer, value.platform)
        writer.name("PlatformVersion") 
        stringAdapter.toJson(writer, value.platformVersion)
        writer.endObject()

    }

}
