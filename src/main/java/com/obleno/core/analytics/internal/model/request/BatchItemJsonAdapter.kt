/*
 * Converts BatchItem to and from a JSON object whose one field, "BatchItem", holds the EventsBatch
 * map, which a Moshi map adapter reads and writes.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class BatchItemJsonAdapter(
  moshi: Moshi
) : JsonAdapter<BatchItem>() {
  /**
   * Index 0 from selectName means the "BatchItem" key matched; -1 means any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("BatchItem")

  private val eventsBatchMapAdapter: JsonAdapter<Map<String, EventsBatch>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      EventsBatch::class.java), emptySet(), "eventsBatchMap")

  override fun fromJson(reader: JsonReader): BatchItem {
    // Stays null until the key is read, so a missing key is reported after the object closes.
    var eventsBatchMap: Map<String, EventsBatch>? = null

    reader.beginObject()

    loop@ while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A present key with a JSON null value fails at once instead of being treated as missing.
        0 -> eventsBatchMap = eventsBatchMapAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("eventsBatchMap", "BatchItem", reader)

        -1 -> {
          // Unknown keys are skipped with their values.
          reader.skipName()
          reader.skipValue()
        }
      }
    }

    reader.endObject()
    return BatchItem(
        eventsBatchMap = eventsBatchMap ?: throw Util.missingProperty("eventsBatchMap",
        "BatchItem", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: BatchItem?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("BatchItem")
    eventsBatchMapAdapter.toJson(writer, value.eventsBatchMap)
    writer.endObject()
  }

  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("BatchItem").append(')') }
}
