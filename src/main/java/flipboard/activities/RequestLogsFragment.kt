/*
 * Builds the list once, when the view is created: the logged entries are sorted by start time,
 * turned into two-line strings and shown through a simple ArrayAdapter. The list does not refresh
 * while it is open.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import flipboard.io.RequestLogger
import flipboard.model.RequestLogEntry
import java.text.DateFormat
import java.util.Date

/**
 * Lists the API requests kept by [RequestLogger], newest first: method, status, URL, start time
 * and response size of each.
 */
class RequestLogsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val listView = ListView(inflater.context)
        val rows = RequestLogger.loadEntries().sortedByDescending { it.startTimeUTC }.map { describe(it) }
        listView.adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1, rows)
        return listView
    }

    private fun describe(entry: RequestLogEntry): String {
        // An unfinished request shows "pending" in place of its status code.
        val status = if (entry.finished) entry.statusCode.toString() else "pending"
        val time = DateFormat.getDateTimeInstance().format(Date(entry.startTimeUTC))
        // A missing HTTP method is shown as GET. The second line uses the default locale's
        // date-time format, as in "<time>, 512 bytes".
        return "${entry.httpMethod ?: "GET"} $status ${entry.url}\n$time, ${entry.responseSizeBytes} bytes"
    }
}
