/*
 * Converts a Session to and from a JSON object keyed Id, Duration, StartTimestamp and
 * StopTimestamp. fromJson uses a bit mask to track which optional keys appeared. With all three
 * present it calls Session's constructor directly; otherwise it uses a cached reflective
 * constructor that fills the rest from the declared defaults, all of which are null.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class SessionJsonAdapter(moshi: Moshi) : JsonAdapter<Session>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "Id",
            "Duration",
            "StartTimestamp",
            "StopTimestamp",
        )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")
    /**
     * The boxed Long type lets a JSON null Duration read as null instead of failing.
     */
    private val longAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, emptySet(), "duration")
    /**
     * Both timestamp keys share this adapter, and a JSON null is kept as null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "startTimestamp",
        )

    override fun toJson(
        writer: JsonWriter,
        value_: Session?,
    ) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("Id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("Duration")
        longAdapter.toJson(writer, value_.duration)
        writer.name("StartTimestamp")
        nullableStringAdapter.toJson(writer, value_.startTimestamp)
        writer.name("StopTimestamp")
        nullableStringAdapter.toJson(writer, value_.stopTimestamp)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): Session {
        var id: String? = null
        var duration: Long? = null
        var startTimestamp: String? = null
        var stopTimestamp: String? = null
        // Bits 1, 2 and 3 belong to Duration, StartTimestamp and StopTimestamp and are cleared
        // when read; bit 0, for the required Id, is never cleared.
        var localMask: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // Id may not be JSON null; if the key is absent instead, the failure comes after
                // endObject as missingProperty.
                0 -> id =
                    stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "id",
                        "Id",
                        reader,
                    )
                1 -> {
                    duration = longAdapter.fromJson(reader)
                    // The bit is cleared even for a null value; because Session's defaults are
                    // null too, an explicit null and a missing key give the same Session.
                    localMask = localMask and 0xfffffffd.toInt()
                }
                2 -> {
                    startTimestamp = nullableStringAdapter.fromJson(reader)
                    localMask = localMask and 0xfffffffb.toInt()
                }
                3 -> {
                    stopTimestamp = nullableStringAdapter.fromJson(reader)
                    localMask = localMask and 0xfffffff7.toInt()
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
        if (localMask == 0xfffffff1.toInt()) {
            // For example, with all three optional keys present, bits 1 to 3 are cleared from -1,
            // giving 0xfffffff1. Without Duration, bit 1 stays set, giving 0xfffffff3 and the
            // reflective branch.
            val tmp_id = id ?: throw Util.missingProperty("id", "Id", reader)
            return Session(
                tmp_id,
                duration,
                startTimestamp,
                stopTimestamp,
            )
        } else {
            // A set mask bit tells this constructor to use that parameter's default, and the final
            // null fills the marker parameter.
            return localConstructor().newInstance(
                id ?: throw Util.missingProperty("id", "Id", reader),
                duration,
                startTimestamp,
                stopTimestamp,
                localMask,
                null,
            )
        }
    }

    /**
     * This field is filled on the first use of the reflective branch and reused afterwards; a
     * concurrent first use only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<Session>? = null

    private fun localConstructor(): Constructor<Session> {
        var constructorReflection = constructorRef
        if (constructorReflection == null) {
            constructorReflection =
                Session::class.java.getDeclaredConstructor(
                    String::class.java,
                    Long::class.javaObjectType,
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                )
            constructorRef = constructorReflection
        }
        return constructorReflection!!
    }

    /**
     * Capacity 29 equals the length of GeneratedJsonAdapter(Session).
     */
    override fun toString(): String = buildString(29) {
        append("GeneratedJsonAdapter(").append("Session").append(')')
    }
}
