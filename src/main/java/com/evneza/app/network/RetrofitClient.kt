package com.evneza.app.network

import com.evneza.app.config.EvnezaConfig
import com.evneza.app.subscription.SubscriptionManager
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    // HTTP client is built once and reused across all requests.
    // Every request carries the device id, plus a flag for privileged devices.
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val req = chain.request().newBuilder()
            EvnezaConfig.appContext?.let { ctx ->
                val deviceId = SubscriptionManager.getDeviceId(ctx)
                val privilegedAdbDevice = SubscriptionManager.isPrivilegedAdbDevice(ctx)
                req.addHeader("x-device-id", deviceId)
                if (privilegedAdbDevice) {
                    req.addHeader("x-privileged-device", "true")
                }
            }
            chain.proceed(req.build())
        }
        .build()

    private var built: Pair<String, GameApi>? = null

    // Built for the configured server address, and built again when that setting changes.
    val api: GameApi
        @Synchronized get() = built?.takeIf { it.first == EvnezaConfig.serverUrl }?.second
            ?: Retrofit.Builder()
                .baseUrl(EvnezaConfig.serverUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(GameApi::class.java)
                .also { built = EvnezaConfig.serverUrl to it }
}
