/*
 * Converts an Event to and from a JSON object with capitalized keys, handing each value to an
 * adapter taken from the given Moshi instance. toJson writes all ten keys in a fixed order.
 * fromJson accepts the keys in any order, skips unknown ones and records in a bit mask which
 * optional keys appeared. If all of them appeared, it calls Event's constructor directly;
 * otherwise it uses a cached reflective constructor that fills the rest from their declared
 * defaults.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class EventJsonAdapter(moshi: Moshi) : JsonAdapter<Event>() {
    /**
     * The key order here fixes the indexes selectName returns in fromJson, so inserting or
     * reordering a name shifts every when branch and mask bit.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "EventType",
            "Attributes",
            "Metrics",
            "Timestamp",
            "ClientSdkVersion",
            "AppPackageName",
            "AppTitle",
            "AppVersionCode",
            "SdkName",
            "Session",
        )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "eventType")
    /**
     * One adapter serves both the Attributes and the Metrics maps.
     */
    private val attributesAdapter: JsonAdapter<Map<String, Any?>> = moshi.adapter(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
        emptySet(),
        "attributes",
    )
    /**
     * This adapter is shared by all five optional string keys, and fromJson stores its result as
     * read, while results from stringAdapter are checked for null first.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "clientSdkVersion")
    private val sessionAdapter: JsonAdapter<Session> = moshi.adapter(Session::class.java, emptySet(), "session")

    override fun toJson(
        writer: JsonWriter,
        value_: Event?,
    ) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("EventType")
        stringAdapter.toJson(writer, value_.eventType)
        writer.name("Attributes")
        attributesAdapter.toJson(writer, value_.attributes)
        writer.name("Metrics")
        attributesAdapter.toJson(writer, value_.metrics)
        writer.name("Timestamp")
        stringAdapter.toJson(writer, value_.timestamp)
        writer.name("ClientSdkVersion")
        // Null optional values go to the writer as JSON null; the writer's serializeNulls setting
        // decides whether the key then appears.
        nullableStringAdapter.toJson(writer, value_.clientSdkVersion)
        writer.name("AppPackageName")
        nullableStringAdapter.toJson(writer, value_.appPackageName)
        writer.name("AppTitle")
        nullableStringAdapter.toJson(writer, value_.appTitle)
        writer.name("AppVersionCode")
        nullableStringAdapter.toJson(writer, value_.appVersionCode)
        writer.name("SdkName")
        nullableStringAdapter.toJson(writer, value_.sdkName)
        writer.name("Session")
        sessionAdapter.toJson(writer, value_.session)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): Event {
        var eventType: String? = null
        var attributes: Map<String, Any?>? = null
        var metrics: Map<String, Any?>? = null
        var timestamp: String? = null
        var clientSdkVersion: String? = null
        var appPackageName: String? = null
        var appTitle: String? = null
        var appVersionCode: String? = null
        var sdkName: String? = null
        var session: Session? = null
        // The mask starts with all 32 bits set, and each optional key that is read clears the bit
        // at its constructor position, 1 for Attributes through 9 for Session. Bits 0 and 3, for
        // the required EventType and Timestamp, are never cleared.
        var localMask: Int = -1
        reader.beginObject()
        // selectName consumes a matched name and returns its index in options, or -1 for a name
        // not listed; a repeated key overwrites the earlier value.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for a required key fails at once with unexpectedNull; an absent key
                // is caught only after the object ends, as missingProperty.
                0 -> eventType =
                    stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "eventType",
                        "EventType",
                        reader,
                    )
                1 -> {
                    attributes = attributesAdapter.fromJson(reader)
                    // The bit is cleared even when the value read is null, so an explicit JSON
                    // null reaches the constructor as null rather than as a default.
                    localMask = localMask and 0xfffffffd.toInt()
                }
                2 -> {
                    metrics = attributesAdapter.fromJson(reader)
                    localMask = localMask and 0xfffffffb.toInt()
                }
                3 ->
                    timestamp = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "timestamp",
                        "Timestamp",
                        reader,
                    )

                4 -> {
                    clientSdkVersion = nullableStringAdapter.fromJson(reader)
                    localMask = localMask and 0xffffffef.toInt()
                }

                5 -> {
                    appPackageName = nullableStringAdapter.fromJson(reader)
                    localMask = localMask and 0xffffffdf.toInt()
                }
                6 -> {
                    appTitle = nullableStringAdapter.fromJson(reader)
                    localMask = localMask and 0xffffffbf.toInt()
                }
                7 -> {
                    appVersionCode = nullableStringAdapter.fromJson(reader)
                    localMask = localMask and 0xffffff7f.toInt()
                }
                8 -> {
                    sdkName = nullableStringAdapter.fromJson(reader)
                    localMask = localMask and 0xfffffeff.toInt()
                }
                9 -> {
                    session = sessionAdapter.fromJson(reader)
                    localMask = localMask and 0xfffffdff.toInt()
                }

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Every optional property was read, so the primary constructor can be used directly.
        if (localMask == 0xfffffc09.toInt()) {
            // For example, with all eight optional keys present, bits 1, 2 and 4 through 9 are
            // cleared, giving 0xfffffc09. If only Metrics is missing, bit 2 stays set, the mask is
            // 0xfffffc0d and the reflective branch runs.
            val tmp_eventType = eventType ?: throw Util.missingProperty("eventType", "EventType", reader)
            @Suppress("UNCHECKED_CAST")
            return Event(
                tmp_eventType,
                attributes as Map<String, Any?>?,
                metrics as Map<String, Any?>?,
                timestamp ?: throw Util.missingProperty("timestamp", "Timestamp", reader),
                clientSdkVersion,
                appPackageName,
                appTitle,
                appVersionCode,
                sdkName,
                session,
            )
        } else {
            // The ten values are followed by the mask, where a set bit makes the constructor use
            // that parameter's declared default, and then by null for the marker parameter.
            return localConstructor().newInstance(
                eventType ?: throw Util.missingProperty("eventType", "EventType", reader),
                attributes,
                metrics,
                timestamp ?: throw Util.missingProperty("timestamp", "Timestamp", reader),
                clientSdkVersion,
                appPackageName,
                appTitle,
                appVersionCode,
                sdkName,
                session,
                localMask,
                null,
            )
        }
    }

    @Volatile
    private var constructorRef: Constructor<Event>? = null

    private fun localConstructor(): Constructor<Event> {
        var constructorReflection = constructorRef
        if (constructorReflection == null) {
            // The parameter types mirror the ten Event properties in order, followed by the Int
            // mask and Moshi's marker type. They must match Event's constructor exactly, or
            // getDeclaredConstructor throws NoSuchMethodException.
            constructorReflection =
                Event::class.java.getDeclaredConstructor(
                    String::class.java,
                    Map::class.java,
                    Map::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Session::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                )
            constructorRef = constructorReflection
        }
        return constructorReflection!!
    }

    /**
     * Capacity 27 is the exact length of the result, GeneratedJsonAdapter(Event).
     */
    override fun toString(): String = buildString(27) {
        append("GeneratedJsonAdapter(").append("Event").append(')')
    }
}
