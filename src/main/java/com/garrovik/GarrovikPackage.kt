/*
 * Gives React Native the app's native modules and no view managers.
 */
package com.garrovik

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * The package React Native asks for this app's native modules.
 */
class GarrovikPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        // Tests fetch modules by position, so index 0 must stay the gamepad module and index 1 the
        // store-info module.
        return listOf(GamepadAndroidModule(reactContext), StoreInfo(reactContext))
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList()
    }
}
