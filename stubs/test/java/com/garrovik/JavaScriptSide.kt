package com.garrovik

import android.content.Context
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.LinkedBlockingQueue

/**
 * Stand-in for React Native's JavaScript side, which can't run on the JVM: the context hands the
 * modules an event emitter that records each event, with its name and data, in order.
 */
class JavaScriptContext(base: Context) : ReactApplicationContext(base) {
    val events = LinkedBlockingQueue<Pair<String, Any?>>()
    private val emitter = DeviceEventManagerModule.RCTDeviceEventEmitter { eventName, data -> events.add(eventName to data) }

    /**
     * Any interface but RCTDeviceEventEmitter fails this cast, where React Native returns a proxy
     * for each registered JavaScript module.
     */
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(emitter)!!
}

/**
 * Stand-in for a JavaScript Promise: records what the module settled it with, as
 * ["resolve", value] or ["reject", code, message]; like React Native's, only the first call counts.
 */
class JavaScriptPromise : Promise {
    var settled: List<Any?>? = null

    override fun resolve(value: Any?) {
        if (settled == null) settled = listOf("resolve", value)
    }

    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
        if (settled == null) settled = listOf("reject", code, message ?: throwable?.message)
    }

    override fun reject(code: String?, message: String?) = reject(code, message, null, null)
    override fun reject(code: String?, throwable: Throwable?) = reject(code, null, throwable, null)
    override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
    override fun reject(throwable: Throwable?) = reject(null, null, throwable, null)
    override fun reject(throwable: Throwable?, userInfo: WritableMap?) = reject(null, null, throwable, userInfo)
    override fun reject(code: String?, userInfo: WritableMap) = reject(code, null, null, userInfo)
    override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap?) = reject(code, null, throwable, userInfo)
    override fun reject(code: String?, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
    override fun reject(message: String?) = reject(null, message, null, null)
}

/** One haptic event as JavaScript sends it; null parameters leave the array out. */
fun hapticEvent(type: String, relativeTime: Double, duration: Double, parameters: Map<String, Double>?): JavaOnlyMap {
    val event = JavaOnlyMap.of("eventType", JavaOnlyMap.of("rawValue", type), "relativeTime", relativeTime, "duration", duration)
    if (parameters != null) {
        event.putArray("parameters", JavaOnlyArray.from(parameters.map { (id, value) ->
            JavaOnlyMap.of("parameterID", JavaOnlyMap.of("rawValue", id), "value", value)
        }))
    }
    return event
}

fun hapticPattern(vararg events: JavaOnlyMap): JavaOnlyMap = JavaOnlyMap.of("hapticEvents", JavaOnlyArray.of(*events))
