/*
 * Retrofit endpoints, relative to the client's base URL, that return raw response bodies wrapped
 * in RxJava Singles.
 */
package xyz.dalvaria.pluvius.net

import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Streaming

interface Api {

    /**
     * Streaming keeps the blob unbuffered, so readers must consume and close the body.
     */
    @Streaming
    @GET("resources/accentsblob")
    fun downloadAccentOverlays(): Single<ResponseBody>

    @Streaming
    @GET("resources/systemuisblob")
    fun downloadSystemUiOverlays(): Single<ResponseBody>

    @GET("resources/licence.html")
    fun downloadLicenceAgreement(): Single<ResponseBody>
}
