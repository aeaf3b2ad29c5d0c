/*
 * Hands out the Retrofit-generated Api calls as Singles for the two overlay blobs and the licence
 * page. The Retrofit instance and the client are each built lazily on first use, then reused.
 */
package xyz.dalvaria.pluvius.net

import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

class NetworkManager {

    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
                .baseUrl(System.getProperty("pluvius.baseUrl", BASE_URL))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
    }

    private val apiClient: Api by lazy { retrofit.create(Api::class.java) }

    fun downloadAccentOverlays(): Single<ResponseBody> = apiClient.downloadAccentOverlays()

    fun downloadSystemUiOverlays(): Single<ResponseBody> = apiClient.downloadSystemUiOverlays()

    fun downloadLicenceAgreement(): Single<ResponseBody> = apiClient.downloadLicenceAgreement()


    companion object {
        private const val BASE_URL = "https://overlays.example/"
    }
}
