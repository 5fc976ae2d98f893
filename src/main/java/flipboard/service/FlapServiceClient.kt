package flipboard.service

import app.store.JsonHelper
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The client of the app's API server: [FlapNetwork] at the base URL that [FlapBaseUrlOverride]
 * gives, over the app's HTTP client.
 */
class FlapServiceClient {
    /** The app's version, which the server's answers may depend on. */
    val version: String = FlipboardManager.instance.appContext.let {
        it.packageManager.getPackageInfo(it.packageName, 0).versionName ?: ""
    }

    val network: FlapNetwork = Retrofit.Builder()
        .baseUrl(FlapBaseUrlOverride.currentBaseUrl().trimEnd('/') + "/")
        .client(FlipboardManager.instance.ioClient.httpClient)
        .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create(JsonHelper.getGson()))
        .build()
        .create(FlapNetwork::class.java)
}
