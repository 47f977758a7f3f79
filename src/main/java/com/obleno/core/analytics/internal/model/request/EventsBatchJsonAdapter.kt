/*
 * Converts an EventsBatch to and from a JSON object with Endpoint and Events keys, handing the
 * values to Moshi adapters for Endpoint and for a string-keyed map of Event. Both keys are
 * required and neither has a default, so fromJson always builds the result with the plain
 * constructor and no bit mask.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class EventsBatchJsonAdapter(moshi: Moshi) : JsonAdapter<EventsBatch>() {
    /**
     * Index 0 is Endpoint and 1 is Events, matching the when branches in fromJson.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "Endpoint",
            "Events",
        )

    private val endpointAdapter: JsonAdapter<Endpoint> = moshi.adapter(Endpoint::class.java, emptySet(), "endpoint")
    private val eventsAdapter: JsonAdapter<Map<String, Event>> = moshi.adapter(
        Types.newParameterizedType(Map::class.java, String::class.java, Event::class.java),
        emptySet(),
        "events",
    )

    override fun toJson(
        writer: JsonWriter,
        value_: EventsBatch?,
    ) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("Endpoint")
        endpointAdapter.toJson(writer, value_.endpoint)
        writer.name("Events")
        eventsAdapter.toJson(writer, value_.events)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): EventsBatch {
        var endpoint: Endpoint? = null
        var events: Map<String, Event>? = null
        reader.beginObject()
        // Unknown keys are skipped, and a repeated key overwrites its earlier value.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for either key fails here with unexpectedNull, naming both the
                // property and its JSON key.
                0 -> endpoint =
                    endpointAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "endpoint",
                        "Endpoint",
                        reader,
                    )
                1 -> events =
                    eventsAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "events",
                        "Events",
                        reader,
                    )

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key absent from the object is reported only now, after endObject; if both keys are
        // missing, the Endpoint error is thrown first.
        val tmpEndpoint = endpoint ?: throw Util.missingProperty("endpoint", "Endpoint", reader)
        val tmpEvents = events ?: throw Util.missingProperty("events", "Events", reader)

        return EventsBatch(
            endpoint = tmpEndpoint,
            events = tmpEvents,
        )
    }

    /**
     * Capacity 33 equals the length of GeneratedJsonAdapter(EventsBatch).
     */
    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("EventsBatch").append(')')
    }
}
