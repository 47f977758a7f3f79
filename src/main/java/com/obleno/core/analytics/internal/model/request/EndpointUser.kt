/*
 * Endpoint user holding one required user ID, serialized under the key UserId.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EndpointUser(
    @Json(name = "UserId") val userId: String
)
