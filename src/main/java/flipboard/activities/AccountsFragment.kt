package flipboard.activities

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import flipboard.model.ConfigService
import flipboard.service.ConfigServiceRegistry
import flipboard.service.FlipboardManager

/**
 * Lists the services the user can sign in to: each row names the service and, when the user has
 * an account there, the account's name. Tapping a service without an account opens its sign-in,
 * one with an account the list of its sections.
 */
class AccountsFragment : Fragment() {

    private lateinit var listView: ListView
    private var services: List<ConfigService> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        listView = ListView(inflater.context)
        listView.setOnItemClickListener { _, _, position, _ ->
            val service = services.getOrNull(position) ?: return@setOnItemClickListener
            if (FlipboardManager.instance.user.hasAccount(service.id)) {
                // A connected service lists its sections.
                startActivity(Intent(requireContext(), ServiceListActivity::class.java)
                        .putExtra("key_account_id", service.id).putExtra("key_title", service.getName()))
            } else {
                startActivity(Intent(requireContext(), ServiceLoginActivity::class.java)
                        .putExtra("service", service.id)
                        .putExtra("viewSectionAfterSuccess", false)
                        .putExtra("extra_usage_login_opened_from", arguments?.getString(ARG_NAV_FROM)))
            }
        }
        return listView
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on each resume, so an account added by the sign-in screen shows on return.
        val user = FlipboardManager.instance.user
        services = ConfigServiceRegistry.servicesById.values.filter { it.id != null && it.id != "flipboard" }
        val rows = services.map { service ->
            val account = user.findAccount(service.id)
            if (account != null) "${service.getName()} (${account.name ?: account.username.orEmpty()})" else service.getName()
        }
        listView.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, rows)
    }

    companion object {
        private const val ARG_NAV_FROM = "nav_from"

        fun newInstance(navFrom: String?) = AccountsFragment().apply {
            arguments = Bundle().apply { putString(ARG_NAV_FROM, navFrom) }
        }
    }
}
