/*
 * Event carrying an incoming FCM data map for the event-stream path.
 */
package flipboard.fcm

import android.content.Context

class DataMessageEvent(context: Context, private val data: Map<String, String>) : FcmEvent()
