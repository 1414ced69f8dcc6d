/*
 * Groups an ordered list of haptic events into one pattern.
 */
package com.garrovik

data class HapticPattern(val hapticEvents: List<HapticEvent>)
