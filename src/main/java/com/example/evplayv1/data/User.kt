/*
 * User profile record: email and deviceId are required; optional strings default to empty, not
 * null, and shareAnalytics to false.
 */
package com.example.evplayv1.data

data class User(
    val email: String,
    val name: String? = "",
    val firstName: String? = "",
    val lastName: String? = "",
    val deviceId: String,
    val shareAnalytics: Boolean = false,
    val token: String? = "",
    val vehicleYear: String? = "",
    val vehicleModel: String? = "",
    val vehicleGeneration: String? = "",
    val authToken: String? = ""
)
