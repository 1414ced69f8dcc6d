/*
 * Checks how the store-info module settles getCountryCode under the billing client's static store
 * settings: it resolves with the country, or rejects with the failing response code as a string.
 */
package com.garrovik

import com.android.billingclient.api.BillingClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreInfoTest {
    private fun countryCode(): List<Any?>? {
        val js = JavaScriptContext(RuntimeEnvironment.getApplication())
        // Builds a fresh context and module on each call; index 1 is the store-info module.
        val storeInfo = GarrovikPackage().createNativeModules(js)[1] as StoreInfo
        return JavaScriptPromise().also(storeInfo::getCountryCode).settled
    }

    /**
     * The store setting is static, so it is reset to none after each test and cannot carry into
     * the next.
     */
    @After
    fun noStore() = BillingClient.setStore(null, BillingClient.BillingResponseCode.OK)

    @Test
    fun resolvesTheStoreCountryCode() {
        BillingClient.setStore("DE", BillingClient.BillingResponseCode.OK)
        assertEquals(listOf("resolve", "DE"), countryCode())
    }

    @Test
    fun rejectsWhenBillingCannotConnect() {
        assertEquals(listOf("reject", "3", "Unable to connect billing client"), countryCode())
    }

    @Test
    fun rejectsWithTheConfigResponseCode() {
        BillingClient.setStore("DE", 6)
        assertEquals(listOf("reject", "6", "Unable to get billing config"), countryCode())
    }
}
