/*
 * Declares, for Retrofit, the HTTP endpoints of a versioned v1 server API for accounts, boards,
 * magazines, community groups, social actions, feeds, search, favorites, notifications and static
 * files. Retrofit turns each method into a request from its annotations: a relative path, query
 * parameters, form fields, headers or a raw body. Most methods return an RxJava Observable that
 * decodes the reply into a model type, while a few return the raw ResponseBody or a Retrofit Call.
 * No method fills the {uid} segment that most paths carry through a parameter. The interface
 * itself holds no state.
 */
package flipboard.service;

import flipboard.createMagazine.CreateMagazineResponse;
import flipboard.model.BoardsResponse;
import flipboard.model.CommentaryResult;
import flipboard.model.CommunityListResult;
import flipboard.model.ConfigContentGuide;
import flipboard.model.EditorialBoards;
import flipboard.model.FeedItemStream;
import flipboard.model.FlapObjectResult;
import flipboard.model.LengthenURLResponse;
import flipboard.model.ListStoryboardsResponse;
import flipboard.model.MagazineListResult;
import flipboard.model.MentionLink;
import flipboard.model.MyListResult;
import flipboard.model.SearchResultStream;
import flipboard.model.TvEligibleResponse;
import flipboard.model.UserInfo;
import flipboard.model.UserListResult;
import flipboard.model.UserState;
import flipboard.model.flapresponse.AcceptInviteResponse;
import flipboard.model.flapresponse.AddFavoritesResponse;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.model.flapresponse.CheckEmailResponse;
import flipboard.model.flapresponse.CheckUsernameResponse;
import flipboard.model.flapresponse.ContentGuideResponse;
import flipboard.model.flapresponse.ContributorsResponse;
import flipboard.model.flapresponse.CustomizeBoardResponse;
import flipboard.model.flapresponse.FavoritesResponse;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.NearbyLocationResponse;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.model.flapresponse.UnreadNotificationsResponse;

import java.util.List;
import java.util.Map;

import io.reactivex.rxjava3.core.Observable;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Returning Observable needs an RxJava 3 call adapter on the Retrofit instance. Each subscription
 * sends its own request, so subscribing twice calls the server twice. A reply with a non-2xx
 * status, or one that cannot be decoded, reaches the subscriber as an error, unless the return
 * type wraps the reply in Response.
 */
public interface FlapNetwork {
    @GET("v1/flipboard/checkUsername/{uid}")
    Observable<CheckUsernameResponse> checkUsernameAvailability(@Query("username") String username);

    @GET("v1/static/contentGuide.json?premium=1")
    Observable<ConfigContentGuide> fetchPremiumContentGuide();

    /**
     * Returns a Call, so nothing is sent until the caller runs execute or enqueue. A null etag or
     * lastModified drops that conditional header, and a 304 reply comes back as a Response with a
     * null body instead of as an exception.
     */
    @GET("v1/static/{fileName}")
    Call<ResponseBody> fetchStaticFile(@Path("fileName") String fileName, @Header("If-None-Match") String etag, @Header("If-Modified-Since") String lastModified, @Query("lang") String language, @Query("locale") String locale);

    /**
     * This POST carries only a query parameter, so Retrofit sends it with an empty request body.
     */
    @POST("v1/social/like/{uid}")
    Observable<FlapObjectResult> likeItem(@Query("oid") String oid);

    /**
     * Typed as Object, so callers get whatever the converter builds for Object, not a model type.
     */
    @POST("v1/flipboard/logout/{uid}")
    Observable<Object> logout();

    @POST("v1/social/unlike/{uid}")
    Observable<FlapObjectResult> unlikeItem(@Query("oid") String oid);

    @GET("v1/curator/magazines/{uid}")
    Observable<MagazineListResult> getUserMagazines(@Query("ownerid") String user);

    @GET("v1/community/member/{uid}")
    Observable<CommunityListResult> getUserCommunityGroups(@Query("ownerid") String user);

    /**
     * The states and refreshFlipboard queries are fixed in the path. revisions is a primitive int,
     * so it is sent even when zero, as revisions=0.
     */
    @GET("v1/flipboard/userInfo/{uid}?states=user&refreshFlipboard=true")
    Observable<UserInfo> userInfo(@Query("revisions") int revisions);

    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getAllBoards();

    /**
     * Same endpoint as getAllBoards, narrowed by boardIds. It takes one string, not a list, so
     * Retrofit sends exactly one boardIds parameter.
     */
    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getBoardInfo(@Query("boardIds") String boardIds);

    /**
     * Every updateBoard variant calls the same GET endpoint and differs only in which query
     * parameters it sets. Each one sends the int version, and a null title or description is left
     * out of the URL.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardTitleAndDescription(@Query("boardId") String boardId, @Query("title") String title, @Query("description") String description, @Query("version") int version);

    /**
     * Each list element becomes its own repeated parameter, so addSections [a, b] with an empty
     * removeSections and version 3 sends addSection=a&addSection=b&version=3. An empty or null
     * list adds nothing.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddAndRemoveSections(@Query("boardId") String boardId, @Query("addSection") List<String> addSections, @Query("removeSection") List<String> removeSections, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddSection(@Query("boardId") String boardId, @Query("addSection") String sectionId, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddExclusion(@Query("boardId") String boardId, @Query("addExclusion") String exclusion, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardRemoveSection(@Query("boardId") String boardId, @Query("removeSection") String sectionId, @Query("version") int version);

    /**
     * The parameter name is plural, but it still repeats once per magazine id in the list.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddMagazines(@Query("boardId") String boardId, @Query("addMagazines") List<String> magazineIds, @Query("version") int version);

    @GET("v1/flipboard/deleteBoards/{uid}")
    Observable<FlipboardBaseResponse> deleteBoard(@Query("boardId") String boardId);

    /**
     * Unlike createBoard, which puts its values in the URL of a GET, this method posts them to the
     * same path as an application/x-www-form-urlencoded body, with addSection repeated once per
     * list entry.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBagBoard(@Field("title") String title, @Field("description") String description, @Field("addSection") List<String> sections);

    @GET("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBoard(@Query("title") String title, @Query("rootTopic") String rootTopic, @Query("addSection") List<String> sections);

    @GET("v1/flipboard/authorizeToken/{uid}")
    Observable<FlapObjectResult> authorizeToken(@Query("token") String token);

    @GET("v1/static/editorialBoards.json")
    Observable<EditorialBoards> getEditorialBoards(@Query("locale") String locale);

    /**
     * clientTestGroup is an Integer, so passing null omits it, while injectLocal=true stays fixed
     * in the path.
     */
    @GET("v1/flipboard/recommendBoards/{uid}?injectLocal=true")
    Observable<RecommendedBoards> getRecommendedBoards(@Query("clientTestGroup") Integer clientTestGroup);

    @GET("v1/flipboard/customizeBoard/{uid}")
    Observable<CustomizeBoardResponse> customizeBoard(@Query("topicId") String topicId);

    /**
     * The long timestamp and boolean undo are written as plain decimal and true/false text, for
     * example ts=1234&undo=false.
     */
    @GET("v1/flipboard/negativePreferences/{uid}")
    Observable<FlapObjectResult> negativePreferences(@Query("type") String type, @Query("entity") String entity, @Query("context") String context, @Query("ts") long timestamp, @Query("undo") boolean undo);

    /**
     * follow, unfollow, block and unblock share one shape: a serviceUserid parameter per list
     * entry plus a service name. A null username is dropped from the query.
     */
    @GET("v1/social/unfollow/{uid}")
    Observable<FlapObjectResult> unfollow(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service, @Query("username") String username);

    @GET("v1/social/follow/{uid}")
    Observable<FlapObjectResult> follow(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service, @Query("username") String username);

    @GET("v1/social/block/{uid}")
    Observable<FlapObjectResult> block(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service);

    @GET("v1/social/blocks/{uid}")
    Observable<BlockedUsersResponse> blocks(@Query("service") String service);

    @GET("v1/social/unblock/{uid}")
    Observable<FlapObjectResult> unblock(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service);

    /**
     * service is fixed in the path. A null pageKey is left out, so only the fixed parameters and
     * serviceUserid go out.
     */
    @GET("v1/social/followers/{uid}?service=flipboard")
    Observable<UserListResult> getFollowers(@Query("serviceUserid") String user, @Query("pageKey") String pageKey);

    /**
     * lat and lon are doubles turned into text, for example lat=12.5&lon=-3.25, and sent next to
     * the fixed pageKey=local in the path.
     */
    @GET("v1/social/getMyFlipboardLists/{uid}?pageKey=local")
    Observable<NearbyLocationResponse> getNearbyLocations(@Query("lat") double lat, @Query("lon") double lon);

    @GET("v1/social/getMyThanksLists/{uid}")
    Observable<MyListResult> getMyThanksLists(@Query("pageKey") String pageKey);

    /**
     * flagUser fixes type=reportUser in the path, while flagMagazine, flagItem and flagComment
     * take the type as an argument. All four call the same flagItem endpoint with GET.
     */
    @GET("v1/social/flagItem/{uid}?type=reportUser")
    Observable<FlipboardBaseResponse> flagUser(@Query("fuid") String userId, @Query("section") String section);

    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagMagazine(@Query("section") String section, @Query("type") String type);

    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItem(@Query("oid") String oid, @Query("section") String section, @Query("url") String url, @Query("type") String type);

    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagComment(@Query("oid") String oid, @Query("section") String section, @Query("url") String url, @Query("type") String type, @Query("commentid") String commentId);

    /**
     * Same endpoint as getCommunityGroupMembers, with filter=experts fixed in the path. limit is
     * an int and is always sent, while a null pageKey is omitted.
     */
    @GET("v1/community/members/{uid}?filter=experts")
    Observable<ContributorsResponse> getCommunityGroupExperts(@Query("target") String target, @Query("limit") int limit, @Query("pageKey") String pageKey);

    @GET("v1/community/members/{uid}")
    Observable<ContributorsResponse> getCommunityGroupMembers(@Query("target") String target, @Query("limit") int limit, @Query("pageKey") String pageKey);

    @GET("v1/community/join/{uid}")
    Observable<CommunityListResult> joinCommunityGroup(@Query("target") String target);

    @GET("v1/community/unjoin/{uid}")
    Observable<CommunityListResult> leaveCommunityGroup(@Query("target") String target);

    @GET("v1/curator/contributorMagazines/{uid}")
    Observable<MagazineListResult> getContributorMagazines(@Query("contributorid") String contributorId);

    @GET("v1/curator/magazineContributors/{uid}")
    Observable<ContributorsResponse> magazineContributors(@Query("sectionid") String sectionId);

    /**
     * The values go in a form body, and a null description or visibility is left out of the form
     * instead of being sent empty.
     */
    @FormUrlEncoded
    @POST("v1/curator/createMagazine/{uid}")
    Observable<CreateMagazineResponse> createMagazine(@Field("title") String title, @Field("description") String description, @Field("magazineVisibility") String magazineVisibility);

    @FormUrlEncoded
    @POST("v1/curator/moveMagazineAfterMagazine/{uid}")
    Observable<FlapObjectResult> moveMagazine(@Field("moveId") String moveId, @Field("anchorId") String anchorId);

    /**
     * The result is parameterised with a map, so the decoded reply carries its payload as loosely
     * typed key-value data instead of a model class.
     */
    @FormUrlEncoded
    @POST("v1/curator/removeContributor/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> removeContributor(@Field("target") String target, @Field("contributorid") String contributorId);

    @GET("v1/curator/acceptContributorInvite/{uid}")
    Observable<AcceptInviteResponse> acceptInviteToContribute(@Query("target") String target, @Query("inviteToken") String inviteToken);

    // The "value" parameters are matched in order to the "key" entries in the URL
    @GET("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    Observable<FlipboardBaseResponse> updateMagazine(@Query("target") String target, @Query("value") String magazineVisibility, @Query("value") String title, @Query("value") String description, @Query("value") boolean contributorsCanInviteOthers);

    // An empty cover item puts the magazine back on the cover the server picks itself.
    @GET("v1/curator/editMagazine/{uid}?key=coverItemId&value=")
    Observable<FlipboardBaseResponse> resetMagazineCover(@Query("target") String target);

    @GET("v1/users/isFlipboardTVEligible/{uid}")
    Observable<TvEligibleResponse> isFlipboardTvEligible();

    /**
     * Returns the raw body, so the caller parses the reply itself. The next method calls the same
     * endpoint with nostream=true and decodes a FeedItemStream instead.
     */
    @GET("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> getRelatedStories(@Query("sections") String sections);

    /**
     * limit=10 is fixed in the path, so this request cannot ask for a different number of items.
     */
    @GET("v1/users/updateFeed/{uid}?&nostream=true&limit=10")
    Observable<FeedItemStream> getFlapTopicsForBixby(@Query("sections") String sections);

    /**
     * Combines named query values, an arbitrary QueryMap and a raw body. Retrofit appends the map
     * entries after the named parameters and sends the body bytes unchanged.
     */
    @POST("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> refreshFeeds(@Query("sections") String sections, @Query("wasAutoRefresh") boolean wasAutoRefresh, @Query("limit") int limit, @Query("coverSections") String coverSections, @QueryMap Map<String, Object> params, @Body RequestBody body);

    /**
     * encoded = true makes Retrofit insert pageKey without percent-encoding it, so the caller must
     * pass a value that is already escaped. An unescaped & or # inside it would split or cut the
     * query.
     */
    @POST("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> loadMoreForFeed(@Query("sections") String section, @Query("limit") int limit, @Query(value = "pageKey", encoded = true) String pageKey);

    /**
     * Returning Response<ResponseBody> lets the caller read the status code and the
     * ETag/Last-Modified headers. A non-2xx reply, such as 304 after a matching If-None-Match,
     * then arrives as a value instead of an error. Retrofit throws if the extraParams map holds a
     * null key or value, so leave out absent entries instead of mapping them to null.
     */
    @GET("v1/static/{fileName}")
    Observable<Response<ResponseBody>> downloadStaticFile(@Path("fileName") String fileName, @Header("If-None-Match") String etag, @Header("If-Modified-Since") String lastModified, @Query("lang") String language, @Query("locale") String locale, @QueryMap Map<String, Object> extraParams);

    @GET("v1/flipboard/sectionContentGuide/{uid}")
    Observable<ContentGuideResponse> getContentGuide(@Query("section") String section);

    /**
     * Each id in the list becomes one oid parameter, so two ids send oid=x&oid=y.
     */
    @GET("v1/social/activity/{uid}")
    Observable<CommentaryResult> getActivity(@Query("oid") List<String> activityItems);

    /**
     * Uses the same oid repetition as getActivity, plus global sent as true or false.
     */
    @GET("v1/social/commentary/{uid}")
    Observable<CommentaryResult> commentary(@Query("oid") List<String> activityItems, @Query("global") boolean shouldPopulateGlobal);

    @GET("v1/social/comments/{uid}")
    Observable<CommentaryResult> getComments(@Query("oid") String activityItemId);

    @FormUrlEncoded
    @POST("v1/social/replyRemove/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> removeComment(@Field("oid") String itemId, @Field("target") String commentId);

    /**
     * Each MentionLink becomes its own link form field, turned into text by the string converter
     * Retrofit holds for that type, or toString when none is registered. A null parentCommentId
     * drops the parent field.
     */
    @FormUrlEncoded
    @POST("v1/social/reply/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> comment(@Field("oid") String itemId, @Field("text") String body, @Field("link") List<MentionLink> mentionLinks, @Field("parent") String parentCommentId);

    @GET("v1/social/vote/{uid}")
    Observable<FlapObjectResult> voteComment(@Query("oid") String commentId, @Query("vote") String vote);

    /**
     * In this form post, target and link repeat once per list entry, and null fields such as
     * imageUrl or sectionId are dropped from the body.
     */
    @FormUrlEncoded
    @POST("v1/social/compose/{uid}")
    Observable<FlapObjectResult<String>> compose(@Field("message") String body, @Field("service") String service, @Field("url") String imageUrl, @Field("sectionid") String sectionId, @Field("target") List<String> targetIds, @Field("link") List<MentionLink> mentionLinks);

    /**
     * Returns the raw body, unlike sectionSearchSeeMore, which adds nostream=true and decodes a
     * SearchResultStream.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2")
    Observable<ResponseBody> sectionSearchByType(@Query("q") String query, @Query("see_more") String categories);

    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> sectionSearch(@Query("q") String query);

    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> sectionSearchSeeMore(@Query("q") String query, @Query("see_more") String categories);

    /**
     * Sends only q, with none of the fixed categories or nostream parameters that the other search
     * methods carry.
     */
    @GET("v1/social/sectionSearch/{uid}")
    Observable<ResponseBody> sectionFullSearch(@Query("q") String query);

    @FormUrlEncoded
    @POST("v1/social/lengthenURL/{uid}")
    Observable<LengthenURLResponse> lengthenURL(@Field("url") String url);

    @FormUrlEncoded
    @POST("v1/social/shortenURL/{uid}")
    Observable<ShortenURLResponse> shortenURL(@Field("url") String url, @Field("oid") String oid);

    @GET("v1/social/reserveURL/{uid}")
    Observable<FlapObjectResult<String>> reserveUrl();

    /**
     * Width, height and reserved go in the query. The image bytes go in the body exactly as the
     * given RequestBody holds them, with its own media type.
     */
    @POST("v1/social/imageURL/{uid}")
    Observable<FlapObjectResult<String>> uploadImage(@Query("width") int width, @Query("height") int height, @Query("reserved") String reserved, @Body RequestBody body);

    /**
     * type=Avatar is fixed in the path, so only the body varies between calls.
     */
    @POST("v1/flipboard/uploadImage/{uid}?type=Avatar")
    Observable<FlapObjectResult<String>> uploadAvatarImage(@Body RequestBody body);

    @GET("v1/social/unregisterNotification/{uid}")
    Observable<FlapObjectResult> unregisterNotificationToken(@Query("userid") String userId, @Query("registrationId") String token);

    @GET("v1/social/registerNotification/{uid}")
    Observable<FlapObjectResult> registerNotificationToken(@Query("registrationId") String token);

    /**
     * The oid field repeats once per item id in the list.
     */
    @FormUrlEncoded
    @POST("v1/social/markUnread/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> markUnread(@Field("sectionid") String sectionId, @Field("oid") List<String> itemIds);

    @FormUrlEncoded
    @POST("v1/social/unreadCount/{uid}")
    Observable<UnreadNotificationsResponse> getUnreadCount(@Field("service") String service);

    /**
     * The key event_data.rootTopic is sent literally, dot included, as one form field name.
     */
    @FormUrlEncoded
    @POST("v1/social/shortenSection/{uid}")
    Observable<ShortenSectionResponse> shortenSection(@Field("sectionid") String sectionId, @Field("title") String title, @Field("imageURL") String imageUrl, @Field("createAction") String createAction, @Field("event_data.rootTopic") String rootTopic);

    @GET("v1/packages/listPackages/{uid}")
    Observable<ListStoryboardsResponse> getStoryboardsList();

    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    Observable<FavoritesResponse> optOutCarouselFavorite(@Field("addSections") Iterable<String> items);

    @GET("v1/userstate/getCarouselFavorites/{uid}")
    Observable<FavoritesResponse> getFavorites(@Query("version") int version, @Query("localTime") long timeSinceEpoch);

    /**
     * version goes in the URL as a query parameter, while the favorite's details go in the form
     * body of the same POST.
     */
    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addFavorite(@Query("version") int version, @Field("sectionId") String sectionId, @Field("title") String title, @Field("imageURL") String imageURL);

    @FormUrlEncoded
    @POST("v1/userstate/moveCarouselFavorite/{uid}")
    Observable<FlapObjectResult<Object>> moveFavorite(@Query("version") int version, @Field("fromIndex") int fromIndex, @Field("toIndex") int toIndex);

    /**
     * Same endpoint as addFavorite, but it sends a repeated sections field instead of one
     * section's details.
     */
    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addFavorites(@Query("version") int version, @Field("sections") List<String> sectionName);

    /**
     * Unlike addFavorites, sections here is a single string, so exactly one sections field is
     * sent.
     */
    @FormUrlEncoded
    @POST("v1/userstate/removeCarouselFavorites/{uid}")
    Observable<FlapObjectResult<Object>> removeFavorites(@Query("version") int version, @Field("sections") String sections);

    /**
     * The SL-Token value goes out as a request header, not a form field, and is dropped when null.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/connect/{uid}")
    Observable<UserInfo> connect(@Field("email") String email, @Field("realName") String realName, @Field("password") String password, @Field("image") String image, @Field("from") String from, @Header("SL-Token") String token);

    @FormUrlEncoded
    @POST("v1/flipboard/connectWithSSOWithToken/{uid}")
    Observable<UserInfo> connectWithSsoToken(@Field("service") String service, @Field("access_token") String accessToken, @Field("tokenType") String tokenType, @Field("api_server_url") String apiServerUrl);

    @FormUrlEncoded
    @POST("v1/flipboard/loginWithToken/{uid}")
    Observable<UserInfo> loginServiceWithToken(@Field("service") String service, @Field("access_token") String accessToken, @Field("tokenType") String tokenType);

    @FormUrlEncoded
    @POST("v1/flipboard/loginWithSSOWithToken/{uid}")
    Observable<UserInfo> loginWithSsoToken(@Field("service") String service, @Field("access_token") String accessToken, @Field("tokenType") String tokenType, @Field("api_server_url") String apiServerUrl);

    /**
     * forgetCurrentAccounts is a Boolean, so passing null omits the field, while true or false
     * sends it.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/login/{uid}")
    Observable<UserInfo> login(@Field("username") String email, @Field("password") String password, @Field("forgetCurrentAccount") Boolean forgetCurrentAccounts);

    @FormUrlEncoded
    @POST("v1/flipboard/changePassword/{uid}")
    Observable<FlipboardBaseResponse> changePassword(@Field("password") String password, @Field("newPassword") String newPassword);

    @GET("v1/flipboard/checkEmail/{uid}")
    Observable<CheckEmailResponse> checkEmail(@Query("email") String email);

    /**
     * generateUsername is a primitive boolean, so it is sent as true or false on every call.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateUserProfile(@Field("realName") String fullname, @Field("image") String avatarImage, @Field("description") String bio, @Field("username") String username, @Field("generateUsername") boolean recommended);

    /**
     * Same endpoint as updateUserProfile, but the form carries only the privateProfile field.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateUserProfilePrivacy(@Field("privateProfile") boolean privateProfile);

    @FormUrlEncoded
    @POST("v1/flipboard/updateEmail/{uid}")
    Observable<FlapObjectResult<String>> updateEmail(@Field("email") String email);

    @FormUrlEncoded
    @POST("v1/flipboard/deactivate/{uid}")
    Observable<FlipboardBaseResponse> deactivate(@Field("password") String password);

    /**
     * A null revision leaves that parameter out, while type=user stays fixed in the path.
     */
    @GET("v1/social/getState/{uid}?type=user")
    Observable<UserState> getUserState(@Query("revision") Integer revision);

    /**
     * These fixed headers declare the body to be deflate-compressed form data. Retrofit sends the
     * given bytes as they are, so the caller has to compress them first. The Content-Type set here
     * takes the place of the RequestBody's own media type. userId is a long and is always sent.
     */
    @Headers({
            "Content-Encoding: deflate",
            "Content-Type: application/x-www-form-urlencoded;charset=UTF-8"
    })
    @POST("v1/social/putState/{uid}?type=user")
    Observable<UserState> putUserState(@Query("userid") long userId, @Query("revision") Integer revision, @Body RequestBody body);

    /** Makes the item [oid] the cover of the magazine [target]. */
    @GET("v1/curator/promoteToCover/{uid}")
    Observable<FlipboardBaseResponse> promoteToCover(@Query("target") String target, @Query("oid") String oid);
    /** One page of the sections that the service lists for the user; a null pageKey asks for the first. */
    @GET("v1/social/sectionList/{uid}")
    Observable<flipboard.model.SectionListResult> sectionList(@Query("service") String service, @Query("pageKey") String pageKey);
    /** An API access token for the user, for the app's API libraries. */
    @GET("v1/flipboard/getApiToken/{uid}")
    Observable<flipboard.model.flapresponse.ApiTokenResponse> getApiToken();

    @GET("v1/curator/destroyMagazine/{uid}")
    Observable<FlipboardBaseResponse> destroyMagazine(@Query("target") String target);

    /**
     * Posts to the shareWithComment endpoint with only target, oid and url, so the form holds no
     * text field.
     */
    @FormUrlEncoded
    @POST("v1/social/shareWithComment/{uid}")
    Observable<FlapObjectResult<java.util.Map<String, Object>>> flipToMagazine(@Field("target") String target, @Field("oid") String itemId, @Field("url") String url);

    @GET("v1/curator/removeItem/{uid}")
    Observable<FlapObjectResult<java.util.Map<String, Object>>> removeFromMagazine(@Query("target") String target, @Query("oid") String itemId);

    @GET
    Observable<okhttp3.ResponseBody> getUrl(@retrofit2.http.Url String url);
}
