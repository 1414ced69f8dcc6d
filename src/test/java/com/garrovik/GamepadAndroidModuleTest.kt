/*
 * Drives the gamepad module as JavaScript would, with a Robolectric gamepad whose vibrator calls
 * go to its log and a context whose queue records each emitted event. Every test builds its pad
 * before the module, and reads promise results as ["resolve", value] or ["reject", code, message].
 */
package com.garrovik

import android.os.VibrationEffect
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GamepadAndroidModuleTest {
    private val js = JavaScriptContext(RuntimeEnvironment.getApplication())
    private val connected = "controllerDidConnect" to JavaOnlyMap.of("controllerName", "Pad")

    /**
     * Takes index 0 of the package's list, the order packageCreatesBothModulesAndNoViewManagers
     * checks by name.
     */
    private fun gamepadModule() = GarrovikPackage().createNativeModules(js)[0] as GamepadAndroidModule

    /**
     * Runs one promise-taking method and returns what it settled with, or null if it never
     * settled.
     */
    private fun call(method: (JavaScriptPromise) -> Unit) = JavaScriptPromise().also(method).settled

    @Test
    fun packageCreatesBothModulesAndNoViewManagers() {
        val modules = GarrovikPackage().createNativeModules(js)
        assertEquals(listOf("GamepadAndroidModule", "StoreInfoModule"), modules.map { it.name })
        assertEquals(emptyList<Any>(), GarrovikPackage().createViewManagers(js))
    }

    @Test
    fun gamepadNameIsThatOfAGamepadWithAVibrator() {
        Gamepad(7, "Pad", intArrayOf(1))
        assertEquals(listOf("resolve", "Pad"), call(gamepadModule()::getCurrentlyConnectedGamepadName))
    }

    @Test
    fun gamepadWithoutVibratorIsNotReported() {
        Gamepad(7, "Pad", intArrayOf())
        val module = gamepadModule()
        module.addListener("controllerDidConnect")
        // A pad with no vibrator is treated as absent: it has no name, vibration resolves without
        // playing anything, and addListener emits no connect event.
        assertEquals(listOf("resolve", null), call(module::getCurrentlyConnectedGamepadName))
        assertEquals(listOf("resolve", null), call { module.vibrateInLoop(hapticPattern(), it) })
        assertNull(js.events.poll())
    }

    @Test
    fun vibrateInLoopCancelsThenPlaysTheLoopingWaveformOnEveryVibrator() {
        val pad = Gamepad(7, "Pad", intArrayOf(1, 2))
        val pattern = hapticPattern(
            hapticEvent("HapticContinuous", 0.0, 0.2, mapOf("HapticIntensity" to 0.5)),
            hapticEvent("HapticTransient", 0.5, 0.2, mapOf("HapticIntensity" to 1.0, "HapticSharpness" to 0.5, "HapticDecayTime" to 0.5)),
        )
        assertEquals(listOf("resolve", null), call { gamepadModule().vibrateInLoop(pattern, it) })
        // Traced: the continuous event starts with no lead-in and lasts 200 ms at 127 (0.5 × 255 =
        // 127.5, kept as 127). The 300 ms gap runs to the transient at 500 ms, which lasts 200 ms
        // at 63, so intensity 1.0 alone does not set its amplitude. Repeat index 0 loops the whole
        // waveform.
        val waveform = VibrationEffect.createWaveform(longArrayOf(0, 200, 300, 200), intArrayOf(0, 127, 0, 63), 0)
        // Each vibrator is cancelled before its waveform starts.
        assertEquals(listOf("cancel", waveform, "cancel", waveform), pad.log)
    }

    @Test
    fun patternRulesForTypesParametersZeroIntensityAndOverlap() {
        val pad = Gamepad(7, "Pad", intArrayOf(1))
        val module = gamepadModule()
        val pattern = hapticPattern(
            hapticEvent("HapticUnknown", 0.0, 0.1, mapOf()),
            hapticEvent("HapticContinuous", 0.2, 0.1, null),
            hapticEvent("HapticTransient", 0.3, 0.1, mapOf("HapticIntensity" to 0.0)),
            hapticEvent("HapticContinuous", 0.35, 0.1, mapOf("HapticIntensity" to 1.0)),
        )
        call { module.vibrateInLoop(pattern, it) }
        // Traced: the unknown-type event with an empty list plays from 0 to 100 ms at
        // DEFAULT_AMPLITUDE, and the event without parameters adds nothing. A 200 ms gap follows,
        // then the zero-intensity transient at amplitude 1, not 0. The last event starts at 350
        // ms, inside the transient's 300–400 ms, so its gap is 0 and it keeps its full 100 ms at
        // 255.
        val waveform = VibrationEffect.createWaveform(
            longArrayOf(0, 100, 200, 100, 0, 100), intArrayOf(0, VibrationEffect.DEFAULT_AMPLITUDE, 0, 1, 0, 255), 0
        )
        assertEquals(listOf("cancel", waveform), pad.log)
        // A pattern with no events is rejected.
        assertEquals("reject", call { module.vibrateInLoop(hapticPattern(), it) }!![0])
    }

    @Test
    fun stopVibrationCancelsEveryVibrator() {
        val pad = Gamepad(7, "Pad", intArrayOf(1, 2))
        assertEquals(listOf("resolve", null), call(gamepadModule()::stopVibration))
        assertEquals(listOf("cancel", "cancel"), pad.log)
    }

    @Test
    fun connectIsEmittedAtOnceAndOneSecondAfterADeviceIsAdded() {
        val pad = Gamepad(7, "Pad", intArrayOf(1))
        gamepadModule().addListener("controllerDidConnect")
        assertEquals(connected, js.events.poll())
        val start = System.nanoTime()
        pad.plug(true)
        // The re-plug connect arrives only after a delay of at least one second, and the poll
        // waits up to five.
        assertEquals(connected, js.events.poll(5, TimeUnit.SECONDS))
        assertTrue(System.nanoTime() - start >= TimeUnit.SECONDS.toNanos(1))
    }

    @Test
    fun disconnectIsEmittedWithTheDeviceId() {
        val pad = Gamepad(7, "Pad", intArrayOf(1))
        gamepadModule().addListener("controllerDidDisconnect")
        pad.plug(false)
        // The device id is sent as a string.
        assertEquals(listOf("controllerDidDisconnect" to JavaOnlyMap.of("controllerId", "7")), js.events.toList())
    }

    @Test
    fun afterRemoveListenersADeviceChangeEmitsNothing() {
        val pad = Gamepad(7, "Pad", intArrayOf(1))
        val module = gamepadModule()
        module.addListener("controllerDidConnect")
        module.addListener("controllerDidDisconnect")
        module.removeListeners(2)
        // Removing listeners does not undo the connect that addListener already emitted.
        assertEquals(connected, js.events.poll())
        pad.plug(false)
        pad.plug(true)
        // Waits 1.5 s, longer than a re-plug connect's one-second delay, so a late event would
        // still be caught.
        assertNull(js.events.poll(1500, TimeUnit.MILLISECONDS))
    }
}
