/*
 * Builds the tracker's Retrofit API on first use and exposes it through api. It copies the app's
 * OkHttp client with newBuilder and adds an interceptor that puts the Accept header, the current
 * user id and the current API base URL on every request.
 */
package flipboard.jira

import app.store.JsonHelper
import flipboard.service.AppPreferences
import flipboard.service.FlapBaseUrlOverride
import flipboard.service.FlipboardManager
import okhttp3.Interceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory

internal class JiraClient {

    /**
     * Lazy, so FlipboardManager and the settings are first read when api is accessed. The base URL
     * preference is read only then, so a later change takes effect only in a new JiraClient.
     */
    private val jiraApi by lazy {
        val jiraClient = FlipboardManager.instance.ioClient
                .httpClient
                .newBuilder()
                .apply {
                    interceptors().add(object : Interceptor {
                        // The header values are read on each request, so a changed user or API
                        // override applies without a rebuild.
                        override fun intercept(chain: Interceptor.Chain) = chain.proceed(chain.request().newBuilder().also { request ->
                            request.addHeader("Accept", "application/json")
                            request.addHeader("FlUserID", FlipboardManager.instance.user.uid)
                            request.addHeader("FlBackendHost", FlapBaseUrlOverride.currentBaseUrl())
                        }.build())
                    })
                }
                .build()

        Retrofit.Builder()
                // The tracker's base URL setting, as the API's (FlapBaseUrlOverride); the tracker's own URL by default.
                .baseUrl(AppPreferences.settingsPreferences.getString("pref_key_jira_base_url_override", null) ?: "https://tracker.example/rest/api/2/")
                .client(jiraClient)
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(JsonHelper.getGson()))
                .build()
                .create(JiraApi::class.java)
    }
    val api: JiraApi
        get() = jiraApi
}
