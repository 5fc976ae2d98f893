package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import app.AppResources.IdRes
import app.util.events.LifecycleProvider
import com.trello.rxlifecycle4.android.FragmentEvent
import flipboard.gui.actionbar.FLToolbar
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject

/**
 * A [Fragment] that can be used as a [LifecycleProvider], notifying observers of its lifecycle stage. It also shares
 * custom toolbar handling with [FlipboardActivity].
 */
@Suppress("PrivatePropertyName", "MemberVisibilityCanBePrivate", "unused")
open class LifecycleFragment : Fragment(), LifecycleProvider<FragmentEvent> {
    private val LACF_LIFECYCLE_EVENTS: BehaviorSubject<FragmentEvent> = BehaviorSubject.create()

    val flipboardActivity: FlipboardActivity?
        get() = hostActivity

    val hostActivity: FlipboardActivity?
        get() = activity as FlipboardActivity?

    override fun lifecycle(): Observable<FragmentEvent> = LACF_LIFECYCLE_EVENTS.hide()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        LACF_LIFECYCLE_EVENTS.onNext(FragmentEvent.ATTACH)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LACF_LIFECYCLE_EVENTS.onNext(FragmentEvent.CREATE)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        LACF_LIFECYCLE_EVENTS.onNext(FragmentEvent.CREATE_VIEW)

        if (isAdded) {
            //set up the toolbar shared between the fragment and its parent activity
            (view.findViewById<FLToolbar>(IdRes.toolbar) ?: hostActivity?.toolbar)?.addMenuListener {
                onOptionsItemSelected(it)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        LACF_LIFECYCLE_EVENTS.onNext(FragmentEvent.START)
    }

    override fun onStop() {
        LACF_LIFECYCLE_EVENTS.onNext(FragmentEvent.STOP)
        super.onStop()
    }

    override fun onDestroyView() {
        LACF_LIFECYCLE_EVENTS.onNext(FragmentEvent.DESTROY_VIEW)
        super.onDestroyView()
    }

    override fun onDestroy() {
        LACF_LIFECYCLE_EVENTS.onNext(FragmentEvent.DESTROY)
        super.onDestroy()
    }

    override fun onDetach() {
        LACF_LIFECYCLE_EVENTS.onNext(FragmentEvent.DETACH)
        super.onDetach()
    }

    /**
     * Marks the intent as launched by a Flipboard activity before starting it.
     */
    override fun startActivity(intent: Intent) {
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivity(intent)
    }

    /**
     * Marks the intent as launched by a Flipboard activity before starting it.
     */
    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivityForResult(intent, requestCode)
    }
}
