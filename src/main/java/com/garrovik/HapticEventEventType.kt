/*
 * Wraps the event type string checked against "HapticContinuous" and "HapticTransient".
 */
package com.garrovik

data class HapticEventEventType(val rawValue: String)
