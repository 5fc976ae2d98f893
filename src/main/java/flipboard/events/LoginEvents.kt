package flipboard.events

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

/** A finished sign-in: into an account that existed already or into a new one. */
sealed class LoginEvent(val isExistingUser: Boolean)

class ExistingUserLoginEvent : LoginEvent(true)

class NewUserLoginEvent : LoginEvent(false)

/** Passes each posted [LoginEvent] to the subscribers of [events]. */
class LoginEventBus {
    private val subject: Subject<LoginEvent> = PublishSubject.create<LoginEvent>().toSerialized()

    val events: Observable<LoginEvent>
        get() = subject

    fun post(event: LoginEvent) = subject.onNext(event)

    companion object {
        @JvmStatic
        val instance = LoginEventBus()
    }
}
