/*
 * Wraps Google Play Billing for a single monthly subscription product. It keeps one shared
 * BillingClient connected, fetches and caches that product's details and localized price, opens
 * the purchase sheet, and reports the outcome through a stored callback. Setup runs from
 * initialize to startConnection to querySubscriptionDetails. A purchase runs from
 * launchSubscriptionFlow to proceedWithLaunch to launchFlowWithProduct, and its result arrives
 * later through onPurchasesUpdated and handlePurchase. The client, connection flag, cached details
 * and callback live in this singleton and are shared by every caller. The callback must be stored
 * before the sheet opens, because Play delivers the purchase result to the listener and not to the
 * launch call.
 */
package com.evneza.app.subscription

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object PlayBillingManager : PurchasesUpdatedListener {
    private const val TAG = "PlayBillingManager"
    const val SUBSCRIPTION_PRODUCT_ID = "evneza_cloud_pass_monthly"

    /**
     * Compose state read by the UI. It stays null until a query returns a non-blank formatted
     * price, and it is only ever overwritten with non-blank values, never reset to null.
     */
    val formattedSubscriptionPrice: MutableState<String?> = mutableStateOf(null)

    private var billingClient: BillingClient? = null
    /**
     * Set true only when setup returns OK, and false on setup failure or disconnect. Together with
     * billingClient it decides whether launchSubscriptionFlow must reconnect first.
     */
    private var isConnected = false
    /**
     * Overwritten on each launchSubscriptionFlow call, so only the latest caller hears results. It
     * is not cleared after being invoked.
     */
    private var purchaseCallback: ((Boolean, String?) -> Unit)? = null
    private var cachedProductDetails: ProductDetails? = null

    fun initialize(context: Context, onReady: (() -> Unit)? = null) {
        // A live connection makes this call synchronous and a no-op. If a client exists but is
        // disconnected, a new client is built and replaces the old reference.
        if (billingClient != null && isConnected) {
            onReady?.invoke()
            return
        }

        val pendingPurchasesParams = PendingPurchasesParams.newBuilder()
            .enableOneTimeProducts()
            .build()

        // The application context is used, so the singleton never keeps the Activity that
        // launchSubscriptionFlow passes in. Registering this object as listener routes every
        // purchase update to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(context.applicationContext)
            .setListener(this)
            .enablePendingPurchases(pendingPurchasesParams)
            .build()

        startConnection(onReady)
    }

    private fun startConnection(onReady: (() -> Unit)?) {
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    isConnected = true
                    Log.i(TAG, "Google Play Billing setup successful.")
                    // onReady waits until the product query finishes, so a launch that follows the
                    // connection can use the cached details.
                    querySubscriptionDetails(onReady)
                } else {
                    isConnected = false
                    Log.w(TAG, "Billing setup failed: ${billingResult.debugMessage} (Code: ${billingResult.responseCode})")
                    // onReady still fires on failure, so a pending launch continues and
                    // proceedWithLaunch reports the connection error to its caller.
                    onReady?.invoke()
                }
            }

            override fun onBillingServiceDisconnected() {
                // No reconnect is attempted here. The next launchSubscriptionFlow sees isConnected
                // false and rebuilds the client through initialize.
                isConnected = false
                Log.w(TAG, "Billing service disconnected.")
            }
        })
    }

    private fun querySubscriptionDetails(onReady: (() -> Unit)? = null) {
        val client = billingClient ?: return
        // This early return skips onReady. The only caller that passes onReady reaches here after
        // setting isConnected true.
        if (!isConnected) return

        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(SUBSCRIPTION_PRODUCT_ID)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                )
            )
            .build()

        client.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, queryResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                val productDetailsList = queryResult.productDetailsList
                // Becomes null when Play does not return the product. The price then stays
                // unchanged, and proceedWithLaunch later queries again because nothing is cached.
                cachedProductDetails = productDetailsList.find {
                    it.productId == SUBSCRIPTION_PRODUCT_ID
                }
                
                // Reads the first pricing phase of the first offer, so the UI shows whatever
                // formatted price that phase carries.
                val localizedPrice = cachedProductDetails?.subscriptionOfferDetails?.firstOrNull()
                    ?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice

                if (!localizedPrice.isNullOrBlank()) {
                    formattedSubscriptionPrice.value = localizedPrice
                    Log.i(TAG, "Queried localized subscription price: $localizedPrice")
                }
                
                Log.i(TAG, "Queried subscription details: ${cachedProductDetails?.name} (${productDetailsList.size} products found)")
            } else {
                Log.w(TAG, "Query product details failed: ${billingResult.debugMessage}")
            }
            // Runs on both success and failure, so a launch waiting on initialize always proceeds.
            onReady?.invoke()
        }
    }

    fun launchSubscriptionFlow(
        activity: Activity,
        userId: String?,
        userEmail: String?,
        onResult: (Boolean, String?) -> Unit
    ) {
        purchaseCallback = onResult

        // Ensure connection and cache details
        if (billingClient == null || !isConnected) {
            // The launch continues only after connection setup and the product query have both
            // completed. A setup failure still reaches proceedWithLaunch, which then reports it.
            initialize(activity) {
                proceedWithLaunch(activity, userId, userEmail, onResult)
            }
        } else {
            proceedWithLaunch(activity, userId, userEmail, onResult)
        }
    }

    private fun proceedWithLaunch(
        activity: Activity,
        userId: String?,
        userEmail: String?,
        onResult: (Boolean, String?) -> Unit
    ) {
        val client = billingClient
        // Reached after a failed setup. The caller gets an error instead of a silent return.
        if (client == null || !isConnected) {
            onResult(false, "Unable to connect to Google Play Store billing service.")
            return
        }

        val productDetails = cachedProductDetails
        // Happens when the earlier query failed or did not find the product. A fresh query runs,
        // and on success it caches the details and updates the price exactly as
        // querySubscriptionDetails does before launching.
        if (productDetails == null) {
            val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(
                    listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(SUBSCRIPTION_PRODUCT_ID)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
                    )
                )
                .build()

            client.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, queryResult ->
                val details = queryResult.productDetailsList?.find { it.productId == SUBSCRIPTION_PRODUCT_ID }
                // An OK response without a matching product also falls into the error branch. Its
                // message then uses debugMessage, or the fallback text when that is blank.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && details != null) {
                    cachedProductDetails = details
                    
                    val localizedPrice = details.subscriptionOfferDetails?.firstOrNull()
                        ?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice
                    if (!localizedPrice.isNullOrBlank()) {
                        formattedSubscriptionPrice.value = localizedPrice
                    }
                    
                    // The sheet opens from inside the query callback, so launchFlowWithProduct may
                    // run on the billing library's callback thread rather than the caller's.
                    launchFlowWithProduct(activity, details, userId, onResult)
                } else {
                    val specificMessage = when (billingResult.responseCode) {
                        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> 
                            "Google Play Billing is unavailable on this device or account."
                        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> 
                            "Subscription is currently being registered on Google Play Console. Available soon!"
                        else -> 
                            "Google Play response: ${billingResult.debugMessage.ifBlank { "Product not yet active in Play Console." }}"
                    }
                    onResult(
                        false,
                        specificMessage
                    )
                }
            }
        } else {
            launchFlowWithProduct(activity, productDetails, userId, onResult)
        }
    }

    private fun launchFlowWithProduct(
        activity: Activity,
        productDetails: ProductDetails,
        userId: String?,
        onResult: (Boolean, String?) -> Unit
    ) {
        val client = billingClient ?: return
        
        // Extract offer token (first available subscription offer)
        val offerToken = productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken ?: ""

        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .setOfferToken(offerToken)
                .build()
        )

        val billingFlowParamsBuilder = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)

        // Attach the user id as obfuscated account id so the purchase can be tied to the user
        if (!userId.isNullOrBlank()) {
            // Null or blank ids are omitted rather than sent.
            billingFlowParamsBuilder.setObfuscatedAccountId(userId)
        }

        val result = client.launchBillingFlow(activity, billingFlowParamsBuilder.build())
        // Only a failure to open the sheet is reported here. When the sheet opens, the outcome
        // arrives later through onPurchasesUpdated.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "Launch billing flow failed: ${result.debugMessage}")
            onResult(false, "Could not open Google Play sheet: ${result.debugMessage}")
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Each purchase is handled separately, and each may invoke the callback, so a list
                // with two purchases can report twice.
                if (!purchases.isNullOrEmpty()) {
                    for (purchase in purchases) {
                        handlePurchase(purchase)
                    }
                } else {
                    // An OK response with a null or empty list is treated as failure.
                    purchaseCallback?.invoke(false, "No purchases received from Google Play.")
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Log.i(TAG, "User canceled Google Play purchase.")
                purchaseCallback?.invoke(false, "Purchase canceled.")
            }
            else -> {
                Log.e(TAG, "Google Play Billing error: ${billingResult.debugMessage} (Code: ${billingResult.responseCode})")
                // Every response code other than OK and USER_CANCELED reaches the caller as a
                // payment error carrying Play's debug text.
                purchaseCallback?.invoke(false, "Payment error: ${billingResult.debugMessage}")
            }
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        // Only the PURCHASED and PENDING states are handled. Any other state produces no callback
        // at all.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()

                // The acknowledgment runs asynchronously. Success is reported only once Play
                // confirms it, and its callback may run off the main thread.
                CoroutineScope(Dispatchers.IO).launch {
                    val client = billingClient ?: return@launch
                    client.acknowledgePurchase(acknowledgeParams) { result ->
                        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                            Log.i(TAG, "Purchase acknowledged successfully.")
                            // Success depends on acknowledgment as well as payment, so a failed
                            // acknowledgment is reported as a failed purchase.
                            purchaseCallback?.invoke(true, null)
                        } else {
                            Log.e(TAG, "Failed to acknowledge purchase: ${result.debugMessage}")
                            purchaseCallback?.invoke(false, "Could not acknowledge purchase.")
                        }
                    }
                }
            } else {
                // An already acknowledged purchase needs no further call and counts as success
                // right away.
                purchaseCallback?.invoke(true, null)
            }
        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            // A pending payment is reported as not successful, with a message explaining that
            // approval is still awaited.
            purchaseCallback?.invoke(false, "Payment is pending approval in Google Play.")
        }
    }
}
