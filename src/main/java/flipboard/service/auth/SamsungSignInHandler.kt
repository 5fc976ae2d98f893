/*
 * Signs in through an external account app in two activity round trips. startSignIn opens its
 * AccountView screen with requestCode. When that returns RESULT_OK with the disclaimer agreed,
 * onActivityResult starts a token request with samsungAccountRequestCode. The second result then
 * yields the access token and API server URL for the listener. Results are claimed by request code
 * alone, so both codes must differ from the other codes the host activity uses.
 */
package flipboard.service.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.AppResources
import app.util.isAppAvailable
import flipboard.service.ConfigLoader
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountSignInHelper

class SamsungSignInHandler(private val requestCode: Int,
                           private val samsungAccountRequestCode: Int,
                           private val resultListener: SignInResultListener) : SignInHandler {

    override fun startSignIn(activity: Activity) {
        val intent = Intent()
        intent.setClassName("com.osp.app.signin", "com.osp.app.signin.AccountView")
        intent.putExtra("client_id", "YOUR_SAMSUNG_CLIENT_ID")
        intent.putExtra("account_mode", "AGREE_TO_DISCLAIMER")
        intent.putExtra("OSP_VER", "OSP_02")
        activity.startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(activity: Activity, reqCode: Int, resultCode: Int, data: Intent?): Boolean {
        return when (reqCode) {
            requestCode -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // A missing intent counts as not agreed, since the extra defaults to
                        // false.
                        if (data != null && data.getBooleanExtra("is_agree_to_disclaimer", false)) {
                            val request = Intent("com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN")
                            request.putExtra("client_id", "YOUR_SAMSUNG_CLIENT_ID")
                            // Asks for these extra values along with the token; only
                            // api_server_url is read back in this code.
                            request.putExtra("additional", arrayOf("api_server_url", "auth_server_url", "login_id", "login_id_type"))
                            activity.startActivityForResult(request, samsungAccountRequestCode)

                        } else {
                            resultListener.onSignInError("samsung",
                                    activity.getString(AppResources.StringRes.samsung_need_agree_to_disclaimer_error),
                                    "need_agree_to_disclaimer")
                        }
                    }
                    Activity.RESULT_CANCELED -> {
                        resultListener.onSignInCancelled(AccountSignInHelper.SignInMethod.samsung)
                    }
                    else -> {
                        // Any result code other than OK or CANCELED is reported as not logged in
                        // to the account.
                        resultListener.onSignInError("samsung",
                                activity.getString(AppResources.StringRes.samsung_not_logged_in_error),
                                "not_logged_in_to_samsung_account")
                    }
                }
                // Every result for requestCode is claimed, whichever branch ran.
                true
            }
            samsungAccountRequestCode -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        val accessToken = data?.getStringExtra("access_token")

                        if (accessToken != null) {
                            val rawApiServerUrl = data?.getStringExtra("api_server_url")
                            val apiServerUrl = if (rawApiServerUrl != null && !rawApiServerUrl.contains("http")) {
                                "https://$rawApiServerUrl"
                            } else {
                                rawApiServerUrl
                            }

                            resultListener.onSignInSuccess("samsung", accessToken, null, apiServerUrl)

                        } else {
                            resultListener.onSignInError("samsung", null, UsageEvent.EventDataType.empty_token.name)
                        }
                    }
                    Activity.RESULT_CANCELED -> {
                        resultListener.onSignInCancelled(AccountSignInHelper.SignInMethod.samsung)
                    }
                }
                // Claimed even for result codes other than OK and CANCELED, which report nothing
                // to the listener.
                true
            }
            else -> false
        }
    }

    companion object {
        /**
         * Requires both the config flag and an installed app with that package.
         */
        fun isAvailable(context: Context): Boolean {
            return ConfigLoader.getConfig().enableSamsungSso &&
                    context.packageManager.isAppAvailable("com.osp.app.signin")
        }
    }
}
