/*
 * Pairs a parameter id with its value, which is looked up by the id's raw string.
 */
package com.garrovik

data class HapticEventParameter(val parameterID: HapticEventParameterID, val value: Float)
