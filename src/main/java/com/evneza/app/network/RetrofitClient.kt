package com.evneza.app.network

import com.evneza.app.config.EvnezaConfig
import com.evneza.app.subscription.SubscriptionManager
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    private const val BASE_URL = "http://203.0.113.10:9555/"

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

    val api: GameApi by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(GameApi::class.java)
    }
}
