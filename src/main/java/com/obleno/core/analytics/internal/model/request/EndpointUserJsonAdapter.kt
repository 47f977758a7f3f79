/*
 * Converts EndpointUser to and from a JSON object with a single required "UserId" string, and
 * rejects both an explicit null and a missing key with an exception.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class EndpointUserJsonAdapter(moshi: Moshi) : JsonAdapter<EndpointUser>() {

    private val options: JsonReader.Options = JsonReader.Options.of("UserId")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "userId")

    override fun fromJson(reader: JsonReader): EndpointUser {

        var userId: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    userId = stringAdapter.fromJson(reader)
                    // An explicit "UserId": null fails here, and the exception names both the
                    // property and the key.
                    if (userId == null) {
                        throw Util.unexpectedNull("userId", "UserId", reader)
                    }
                }

            }
        }
        reader.endObject()
        return EndpointUser(
            userId = userId ?: throw Util.missingProperty("userId", "UserId", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: EndpointUser?) {

        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("UserId")
        stringAdapter.toJson(writer, value.userId)
        writer.endObject()

    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(EndpointUser)"
    }

}
