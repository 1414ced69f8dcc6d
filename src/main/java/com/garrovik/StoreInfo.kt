/*
 * Exposes a React Native method that resolves a JavaScript promise with the Play Billing country
 * code. Each call starts a billing connection and asks for the billing config only after setup
 * reports OK. A failure at either stage rejects the promise, using the response code as the error
 * code. One billing client is built with the module and shared by all calls.
 */
package com.garrovik

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.GetBillingConfigParams
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class StoreInfo(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String {
        // JavaScript finds this module under this name.
        return "StoreInfoModule"
    }

    /**
     * The purchase listener is empty, so purchase updates are dropped; here the client serves only
     * config queries.
     */
    private var billingClient: BillingClient? = BillingClient
        .newBuilder(reactContext)
        .enablePendingPurchases()
        .setListener { _, _ ->
        }
        .build()

    @ReactMethod
    fun getCountryCode(promise: Promise) {
        try {
            // A new connection is started on every call, whatever the client's current state.
            billingClient!!.startConnection(object :
                BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        val billingConfigParams: GetBillingConfigParams =
                            GetBillingConfigParams.newBuilder().build()
                        // This runs only after setup succeeds, so the config request is made on a
                        // connected client.
                        billingClient!!.getBillingConfigAsync(
                            billingConfigParams
                        ) { configResult, config ->
                            if (configResult.responseCode == BillingClient.BillingResponseCode.OK && config != null) {
                                promise.resolve(config.countryCode)
                            } else {
                                promise.reject(
                                    configResult.responseCode.toString(),
                                    "Unable to get billing config"
                                )
                            }
                        }
                    } else {
                        promise.reject(
                            billingResult.responseCode.toString(),
                            "Unable to connect billing client"
                        )
                    }
                }

                // A disconnect neither settles nor rejects the promise.
                override fun onBillingServiceDisconnected() {
                }
            })
        } catch (e: Throwable) {
            // This catches synchronous throws, such as from startConnection, and passes the text
            // as the error code.
            promise.reject("Unable to connect billing client", e)
        }
    }
}
