package app.util

/**
 * Told of each change that an [ObservableModel] reports: the model, what changed, and a detail.
 */
interface Observer<in T, in M, in O> {
    fun update(observable: T, msg: M, obj: O)
}
