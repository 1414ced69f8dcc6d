/*
 * Bridges Android gamepads to React Native JavaScript by reporting controller connects and
 * disconnects as events and by playing or stopping a looping vibration on a gamepad. A JavaScript
 * subscription calls addListener, which registers one of two InputManager listeners, and
 * removeListeners lowers a shared count and removes both listeners once it reaches zero or below.
 * Connect events carry the name of the first connected gamepad that has vibrators, found by
 * scanning all input devices, while disconnect events carry only the device id as a string.
 * vibrateInLoop turns a JavaScript map into HapticEvent objects and then into a repeating waveform
 * on every vibrator of that gamepad, and stopVibration cancels them.
 */
package com.garrovik

import android.content.Context
import android.hardware.input.InputManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.InputDevice

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UnexpectedNativeTypeException
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class GamepadAndroidModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    private val inputManager: InputManager = reactContext.getSystemService(Context.INPUT_SERVICE) as InputManager
    /**
     * Running total of JavaScript subscriptions, raised by one per addListener and lowered by the
     * count passed to removeListeners.
     */
    private var listenerCount = 0
    /**
     * Reacts only to added devices; its other callbacks are empty, so registering it never
     * produces disconnect events.
     */
    private val inputDeviceAddedListener: InputManager.InputDeviceListener = object : InputManager.InputDeviceListener {
        override fun onInputDeviceAdded(deviceId: Int) {
            handleInputDeviceChange(deviceId, "controllerDidConnect")
        }

        override fun onInputDeviceRemoved(deviceId: Int) {
        }

        override fun onInputDeviceChanged(deviceId: Int) {
        }
    }

    /**
     * Counterpart that reacts only to removed devices.
     */
    private val inputDeviceRemovedListener: InputManager.InputDeviceListener = object : InputManager.InputDeviceListener {
        override fun onInputDeviceAdded(deviceId: Int) {
        }

        override fun onInputDeviceRemoved(deviceId: Int) {
            handleInputDeviceChange(deviceId, "controllerDidDisconnect")
        }

        override fun onInputDeviceChanged(deviceId: Int) {
        }
    }

    /**
     * JavaScript looks the native module up under this exact string.
     */
    override fun getName(): String {
        return "GamepadAndroidModule"
    }

    /**
     * Events go through RCTDeviceEventEmitter, so JavaScript receives them by subscribing to
     * eventName on the device event emitter.
     */
    private fun sendEvent(reactContext: ReactContext, eventName: String, params: WritableMap) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, params)
    }

    /**
     * Any eventName other than "controllerDidConnect" registers the removal listener, not only
     * "controllerDidDisconnect".
     */
    private fun registerListener(eventName: String) {

        if(eventName == "controllerDidConnect") {
            // A new connect subscriber is told at once about a vibrating gamepad that is already
            // plugged in; if there is none, no event is sent.
            val connectedGamepadWithVibratorDevice = getFirstConnectedGamepadWithVibratorDevice()
            if (connectedGamepadWithVibratorDevice != null) {
                val params = Arguments.createMap()
                params.putString("controllerName", connectedGamepadWithVibratorDevice.name)
                sendEvent(reactContext, eventName, params)
            }
            inputManager.registerInputDeviceListener(inputDeviceAddedListener, null)
        } else {
            inputManager.registerInputDeviceListener(inputDeviceRemovedListener, null)
        }
    }

    /**
     * Both listeners are removed together once no subscription is left; one try block means a
     * failure on the first skips the second.
     */
    private fun unregisterListeners() {
        try {
            inputManager.unregisterInputDeviceListener(inputDeviceAddedListener)
            inputManager.unregisterInputDeviceListener(inputDeviceRemovedListener)
        } catch (_: IllegalArgumentException) {
            // ignored: a listener may not have been registered
        }
    }

    private fun handleInputDeviceChange(deviceId: Int, eventName: String) {

        // A disconnect reports the numeric device id as a string, not a controller name.
        if(eventName == "controllerDidDisconnect") {
            val params = Arguments.createMap()
            params.putString("controllerId", deviceId.toString())
            sendEvent(reactContext, eventName, params)
        } else {
            // A connect waits 1000 ms and then reports the first vibrating gamepad found, which
            // need not be deviceId. With two such gamepads connected, the one earlier in
            // inputDeviceIds is named, and a non-gamepad arriving still triggers an event if a
            // vibrating gamepad is present.
            setTimeout(1000) {
                val connectedGamepadWithVibratorDevice = getFirstConnectedGamepadWithVibratorDevice()
                if (connectedGamepadWithVibratorDevice != null) {
                    val params = Arguments.createMap()
                    params.putString("controllerName", connectedGamepadWithVibratorDevice.name)
                    sendEvent(reactContext, eventName, params)
                }
            }
        }
    }

    @ReactMethod
    fun addListener(eventName: String) {
        listenerCount += 1
        registerListener(eventName)
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // Both listeners are removed once the count is at or below zero, whichever event names
        // were subscribed.
        listenerCount -= count
        if (listenerCount <= 0) unregisterListeners()
    }

    @ReactMethod
    fun getCurrentlyConnectedGamepadName(promise: Promise) {
        // Resolves with the name, or null when no gamepad has vibrators, so a gamepad without
        // vibrators also gives null.
        val firstConnectedGamepadWithVibratorDevice = getFirstConnectedGamepadWithVibratorDevice()
        if(firstConnectedGamepadWithVibratorDevice != null) {
            promise.resolve(firstConnectedGamepadWithVibratorDevice.name)
        } else {
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun vibrateInLoop(pattern: ReadableMap, promise: Promise) {
        try {
            val inputDevice = getFirstConnectedGamepadWithVibratorDevice()
            if(inputDevice != null) {
                val vibratorManager = inputDevice.vibratorManager
                val vibratorIds = vibratorManager.vibratorIds
                val hapticPattern = parseHapticPattern(pattern)
                for (vibratorId in vibratorIds) {
                    val vibrator = vibratorManager.getVibrator(vibratorId)
                    // Cancelling first makes a new pattern replace a loop that is already running
                    // instead of playing over it.
                    vibrator.cancel()
                    vibratePatternInLoop(hapticPattern, vibrator)
                }
            }
            // Also resolves when no vibrating gamepad exists, so JavaScript gets the same result
            // whether or not anything vibrated.
            promise.resolve(null)
        } catch (e: Throwable) {
            promise.reject(e)
        }
    }

    /**
     * The coroutine runs in GlobalScope on the default dispatcher, so the task runs off the
     * calling thread; its Job is not kept, so a scheduled task cannot be cancelled.
     */
    private fun setTimeout(delay: Long, task: () -> Unit) {
        GlobalScope.launch {
            kotlinx.coroutines.delay(delay)
            task()
        }
    }

    /**
     * A missing "hapticEvents" array yields an empty pattern, and a missing eventType or
     * parameterID rawValue becomes an empty string.
     */
    private fun parseHapticPattern(pattern: ReadableMap): HapticPattern {
        val hapticEvents = pattern.getArray("hapticEvents") ?: return HapticPattern(
            emptyList()
        )
        val events = mutableListOf<HapticEvent>()

        for (i in 0 until hapticEvents.size()) {
            val eventMap = hapticEvents.getMap(i)

            try {
                val eventTypeMap = eventMap.getMap("eventType")
                val rawValue = eventTypeMap?.getString("rawValue") ?: ""
                val eventType = HapticEventEventType(rawValue)

                // The map gives seconds, which are stored as whole milliseconds truncated toward
                // zero, for example 0.0015 s becomes 1 ms.
                val relativeTime = (eventMap.getDouble("relativeTime") * 1000).toLong()
                val duration = (eventMap.getDouble("duration") * 1000).toLong()

                // An event without a "parameters" array is skipped entirely, not kept with no
                // parameters.
                val parameterArray = eventMap.getArray("parameters") ?: continue
                val parameters = mutableListOf<HapticEventParameter>()

                for (j in 0 until parameterArray.size()) {
                    val parameterMap = parameterArray.getMap(j)
                    val parameterIDMap = parameterMap.getMap("parameterID")
                    val parameterRawValue = parameterIDMap?.getString("rawValue") ?: ""
                    val parameterID = HapticEventParameterID(parameterRawValue)
                    val value = parameterMap.getDouble("value").toFloat()

                    parameters.add(HapticEventParameter(parameterID, value))
                }

                events.add(HapticEvent(eventType, parameters, relativeTime, duration))
            } catch (e: UnexpectedNativeTypeException) {
                e.printStackTrace()
            }
        }

        return HapticPattern(events)
    }

    private fun vibratePatternInLoop(hapticPattern: HapticPattern, vibrator: Vibrator) {
        val timings = mutableListOf<Long>()
        val amplitudes = mutableListOf<Int>()

        for (event in hapticPattern.hapticEvents) {
            // Delays are rebased onto the running sum of all earlier timings, so the pattern's
            // absolute relativeTime becomes a gap after the previous event's end; events at 0s and
            // 0.5s lasting 0.2s give timings 0, 200, 300, 200. An event that starts before the
            // previous one ends follows it with no gap.
            val delay =
                if (timings.isEmpty()) event.relativeTime
                else (event.relativeTime - timings.sum()).coerceAtLeast(0) // calculate the true delay by the difference of the total delay between the events and the current event's relative time

            // Each event adds an off-segment for its delay and an on-segment for its duration, so
            // timings and amplitudes stay the same length, which createWaveform requires.
            timings.add(delay)
            timings.add(event.duration)

            val eventType = event.eventType.rawValue
            // If a parameter id appears twice, the last entry wins.
            val parameters = event.parameters.associateBy { it.parameterID.rawValue }

            // The intensity value is taken as 0–1 and scaled to 0–255; if it is missing, the
            // event's computed amplitude is 0.
            val intensity = ((parameters["HapticIntensity"]?.value ?: 0f) * 255f).coerceIn(0f, 255f)
            val sharpness = parameters["HapticSharpness"]?.value ?: 1f
            // Attack and sustained are floored at 0.1 and default to 1. Decay and release are
            // clamped to 0–1 and enter as (1 − x), so a value of 1 zeroes the product.
            val attackTime = parameters["HapticAttackTime"]?.value?.coerceAtLeast(.1f) ?: 1f
            val sustained = parameters["HapticSustained"]?.value?.coerceAtLeast(.1f) ?: 1f
            val decayTime = parameters["HapticDecayTime"]?.value?.coerceIn(0f, 1f) ?: 0f
            val releaseTime = parameters["HapticReleaseTime"]?.value?.coerceIn(0f, 1f) ?: 0f

            // For example, intensity 0.5 gives 127.5; with sharpness 0.8, decay 0.2 and everything
            // else at its default, 127.5 × 0.8 × 0.8 = 81.6, truncated to 81.
            val amplitude = (intensity * sharpness * attackTime * sustained * (1 - decayTime) * (1 - releaseTime))
                .coerceIn(0f, 255f)
                .toInt()

            // Zero amplitude for the delay slot that leads the event's pair.
            amplitudes.add(0)
            // The two known types are lifted to at least 1 so their on-segment is never silent,
            // and any other type uses the device default amplitude.
            amplitudes.add(if (eventType == "HapticContinuous" || eventType == "HapticTransient") amplitude.coerceIn(1, 255) else VibrationEffect.DEFAULT_AMPLITUDE)
        }

        // repeat from index 0 to loop the whole pattern
        val vibrationEffect = VibrationEffect.createWaveform(timings.toLongArray(), amplitudes.toIntArray(), 0)
        vibrator.vibrate(vibrationEffect)
    }

    @ReactMethod
    fun stopVibration(promise: Promise) {
        try {
            val inputDevice = getFirstConnectedGamepadWithVibratorDevice()
            if(inputDevice != null) {
                val vibratorManager = inputDevice.vibratorManager
                for (vibratorId in vibratorManager.vibratorIds) {
                    vibratorManager.getVibrator(vibratorId).cancel()
                }
            }
            promise.resolve(null)
        } catch (e: Throwable) {
            promise.reject(e)
        }
    }

    /**
     * Returns the first device, in inputDeviceIds order, whose sources include every
     * SOURCE_GAMEPAD bit and which has at least one vibrator; otherwise it returns null.
     */
    private fun getFirstConnectedGamepadWithVibratorDevice(): InputDevice? {
        for (deviceId in inputManager.inputDeviceIds) {
            val device = InputDevice.getDevice(deviceId)
            if (device != null && device.sources and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD) {
                if (device.vibratorManager.vibratorIds.isNotEmpty()) {
                    return device
                }
            }
        }
        return null
    }
}
