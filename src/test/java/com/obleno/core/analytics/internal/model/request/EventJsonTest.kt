/*
 * Checks the Moshi adapter for Event. Property names are written capitalised, a full event
 * round-trips unchanged, missing optional properties take their defaults and unknown keys are
 * skipped. A missing or null required property, including one nested in Session, throws
 * JsonDataException.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class EventJsonTest {

    private val moshi = Moshi.Builder().build()
    private val eventAdapter = moshi.adapter(Event::class.java)

    @Test
    fun anEventWithASessionRoundTripsUnderItsJsonNames() {
        val event = Event(
            eventType = "play",
            attributes = mapOf("station" to "nrj"),
            timestamp = "2026-12-17T00:00:00Z",
            session = Session(id = "s1", duration = 42L)
        )

        val json = eventAdapter.toJson(event)

        // An exact string pins both the JSON names and their order, and Duration is written as a
        // bare number.
        assertEquals(
            """{"EventType":"play","Attributes":{"station":"nrj"},"Timestamp":"2026-12-17T00:00:00Z",""" +
                """"Session":{"Id":"s1","Duration":42}}""",
            json
        )
        // Reading the JSON back must give an Event equal to the original.
        assertEquals(event, eventAdapter.fromJson(json))
    }

    @Test
    fun absentOptionalPropertiesTakeTheirDefaults() {
        // "Unknown" is skipped, while the missing Attributes and Session Duration take the
        // defaults that the expected value also uses.
        val json = """{"EventType":"play","Timestamp":"t","Unknown":1,"Session":{"Id":"s1"}}"""

        assertEquals(Event(eventType = "play", timestamp = "t", session = Session("s1")), eventAdapter.fromJson(json))
    }

    @Test
    fun requiredPropertiesMustBePresentAndNotNull() {
        assertThrows(JsonDataException::class.java) { eventAdapter.fromJson("""{"Timestamp":"t"}""") }
        assertThrows(JsonDataException::class.java) { eventAdapter.fromJson("""{"EventType":null,"Timestamp":"t"}""") }
        assertThrows(JsonDataException::class.java) {
            // A Session without Id fails, so required properties are enforced inside nested
            // objects too.
            eventAdapter.fromJson("""{"EventType":"play","Timestamp":"t","Session":{"Duration":1}}""")
        }
        // An empty object fails for EndpointUser, so it has at least one required property.
        assertThrows(JsonDataException::class.java) { moshi.adapter(EndpointUser::class.java).fromJson("{}") }
    }
}
