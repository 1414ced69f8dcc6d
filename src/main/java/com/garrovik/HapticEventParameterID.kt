/*
 * Holds a single string raw value naming a haptic event parameter.
 */
package com.garrovik

data class HapticEventParameterID(
    val rawValue: String,
)
