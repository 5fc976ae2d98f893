/*
 * Supplier that builds a new FlapServiceClient on every invocation rather than sharing one.
 */
package flipboard.service

internal class DefaultModelFactory : () -> FlapServiceClient {
    override fun invoke(): FlapServiceClient {
        return FlapServiceClient()
    }
}
