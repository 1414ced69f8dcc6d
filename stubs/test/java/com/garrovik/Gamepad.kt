package com.garrovik

import android.hardware.input.IInputManager
import android.hardware.input.InputManager
import android.hardware.input.InputManagerGlobal
import android.os.IBinder
import android.os.VibrationEffect
import android.view.InputDevice
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.util.ReflectionHelpers

/**
 * Stand-in for a gamepad, a device this machine doesn't have: attaches one to Robolectric's input
 * manager with the given vibrator ids, and logs in order each effect its vibrators are asked to
 * play and each "cancel". Make it before anything asks for the input service.
 */
class Gamepad(private val id: Int, name: String, vibratorIds: IntArray) {
    val log = mutableListOf<Any>()

    init {
        InputManagerGlobal.createTestSession(object : IInputManager.Default() {
            override fun getVibratorIds(deviceId: Int) = if (deviceId == id) vibratorIds else IntArray(0)

            override fun vibrate(deviceId: Int, effect: VibrationEffect, token: IBinder) {
                log.add(effect)
            }

            override fun cancelVibrate(deviceId: Int, token: IBinder) {
                log.add("cancel")
            }
        })
        val inputManager = RuntimeEnvironment.getApplication().getSystemService(InputManager::class.java)
        shadowOf(inputManager).addInputDevice(
            InputDeviceBuilder.newBuilder().setId(id).setName(name).setSources(InputDevice.SOURCE_GAMEPAD).build()
        )
    }

    /** Tells each registered input-device listener that this pad was plugged in, or pulled out. */
    fun plug(added: Boolean) {
        val delegates = ReflectionHelpers.getField<List<Any>>(InputManagerGlobal.getInstance(), "mInputDeviceListeners")
        for (delegate in delegates.toList()) {
            val listener = ReflectionHelpers.getField<InputManager.InputDeviceListener>(delegate, "mListener")
            // Calls each listener directly on this thread, where Android delivers device changes
            // through the handler it registered with.
            if (added) listener.onInputDeviceAdded(id) else listener.onInputDeviceRemoved(id)
        }
    }
}
