/*
 * Declares the tracker REST calls that Retrofit implements: create an issue, upload its diagnostic
 * files and search users. The paths are relative, so they resolve against the base URL set in
 * JiraClient. The key returned by createIssue is the issueIdOrKey that addIssueAttachments needs.
 */
package flipboard.jira

import flipboard.jira.model.Issue
import flipboard.jira.model.IssueResponse
import flipboard.jira.model.User
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

internal interface JiraApi {

    @POST("issue")
    @Headers("Content-Type: application/json;charset=UTF-8")
    fun createIssue(@Body issue: Issue): Observable<IssueResponse>

    /**
     * Each part name closes the quoted name and appends a filename, so Content-Disposition reads
     * name="file"; filename="...". All fourteen parts go under the field file, each with its own
     * filename. X-Atlassian-Token: no-check is the header Jira's attachment endpoint requires.
     */
    @POST("issue/{issueIdOrKey}/attachments")
    @Headers("X-Atlassian-Token: no-check")
    @Multipart
    fun addIssueAttachments(
            @Path("issueIdOrKey") issueIdOrKey: String,
            @Part("file\"; filename=\"history.json") history: RequestBody,
            @Part("file\"; filename=\"selectedSection.json") selectedSection: RequestBody,
            @Part("file\"; filename=\"itemsOnPage.json") itemsOnPage: RequestBody,
            @Part("file\"; filename=\"userState.json") userState: RequestBody,
            @Part("file\"; filename=\"appSharedPrefs.json") appSharedPrefs: RequestBody,
            @Part("file\"; filename=\"userSharedPrefs.json") userSharedPrefs: RequestBody,
            @Part("file\"; filename=\"favorites.json") favorites: RequestBody,
            @Part("file\"; filename=\"apiRequests.json") requests: RequestBody,
            @Part("file\"; filename=\"adRequests.json") adRequests: RequestBody,
            @Part("file\"; filename=\"screenshot.jpg") screenshot: RequestBody,
            @Part("file\"; filename=\"experiments.txt") experiments: RequestBody,
            @Part("file\"; filename=\"networkInfo.json") networkInfo: RequestBody,
            @Part("file\"; filename=\"config.json") config: RequestBody,
            @Part("file\"; filename=\"logcat.txt") logcat: RequestBody
    ): Completable

    /**
     * Retrofit appends the query after the fixed empty username parameter, giving
     * user/search?username=&query=<text>.
     */
    @GET("user/search?username=")
    fun searchUsers(@Query("query") query: String): Observable<List<User>>
}
