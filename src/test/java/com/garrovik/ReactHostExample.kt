/*
 * Runs each module method once in turn, printing how its promise settled and then the vibrator
 * calls it caused.
 */
package com.garrovik

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Does React Native's part, as its host would: gets the modules from GarrovikPackage and calls
 * them as JavaScript does, with a stand-in gamepad attached. Run: mvn -B test -Dtest=ReactHostExample
 */
@RunWith(RobolectricTestRunner::class)
class ReactHostExample {
    @Test
    fun run() {
        val pad = Gamepad(1, "Example Pad", intArrayOf(1, 2))
        val js = JavaScriptContext(RuntimeEnvironment.getApplication())
        // Modules are looked up by their reported names, so this does not depend on the package's
        // list order.
        val modules = GarrovikPackage().createNativeModules(js).associateBy { it.name }
        val gamepad = modules["GamepadAndroidModule"] as GamepadAndroidModule
        val storeInfo = modules["StoreInfoModule"] as StoreInfo

        // Listening before the calls prints the connect event emitted for the pad that is already
        // attached.
        gamepad.addListener("controllerDidConnect")
        println("event: ${js.events.poll()}")
        val pattern = hapticPattern(
            hapticEvent("HapticContinuous", 0.0, 0.2, mapOf("HapticIntensity" to 0.8)),
            hapticEvent("HapticTransient", 0.5, 0.2, mapOf("HapticIntensity" to 1.0, "HapticSharpness" to 0.5)),
        )
        // With no store set, getCountryCode ends in the billing-unavailable rejection with code 3.
        val calls = listOf<Pair<String, (JavaScriptPromise) -> Unit>>(
            "GamepadAndroidModule.getCurrentlyConnectedGamepadName" to gamepad::getCurrentlyConnectedGamepadName,
            "GamepadAndroidModule.vibrateInLoop" to { gamepad.vibrateInLoop(pattern, it) },
            "GamepadAndroidModule.stopVibration" to gamepad::stopVibration,
            "StoreInfoModule.getCountryCode" to storeInfo::getCountryCode,
        )
        for ((name, call) in calls) {
            val promise = JavaScriptPromise()
            call(promise)
            println("$name -> ${promise.settled}")
            pad.log.forEach { println("  vibrator: $it") }
            // Clearing after each call keeps one call's vibrator lines from showing under the
            // next.
            pad.log.clear()
        }
    }
}
