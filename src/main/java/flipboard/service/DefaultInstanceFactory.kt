/*
 * Supplier that builds a new ActivityCache on every invocation rather than sharing one.
 */
package flipboard.service

internal class DefaultInstanceFactory : () -> ActivityCache {
    override fun invoke(): ActivityCache {
        return ActivityCache()
    }
}
