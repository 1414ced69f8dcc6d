/*
 * Holds one parsed haptic event, with its start time and duration in milliseconds.
 */
package com.garrovik

data class HapticEvent(val eventType: HapticEventEventType, val parameters: List<HapticEventParameter>, val relativeTime: Long, val duration: Long)
