package flipboard.service

import app.store.ObjectLineIterator
import flipboard.model.FeedItem
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe

/**
 * A linear item producer source that wraps an iterator and closes it when the subscription is cancelled. This
 * source is used to iterate over [FeedItem]s read from a response body byte stream.
 *
 * @param iterator the iterator to wrap
 */
internal class ItemIteratorSource(private val iterator: ObjectLineIterator<FeedItem>) : ObservableOnSubscribe<FeedItem> {
    override fun subscribe(emitter: ObservableEmitter<FeedItem>) {
        // Closing the iterator on dispose ends a blocked read and releases the response stream.
        emitter.setCancellable { iterator.close() }
        // hasNext and next block on the network, which is why the caller subscribes on the IO
        // scheduler.
        while (iterator.hasNext()) {
            val next = iterator.next()
            // Entries that could not be read are skipped.
            if (next != null) {
                emitter.onNext(next)
            }
        }
        // If reading throws, the subscribe method exits and the error goes downstream instead of
        // this completion.
        emitter.onComplete()
    }
}
