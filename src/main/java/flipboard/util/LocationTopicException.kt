/*
 * Runtime exception that carries an ErrorType, each with a short code string, plus an optional
 * cause that is also passed to RuntimeException.
 */
package flipboard.util

class LocationTopicException(val errorType: ErrorType, val wrapped: Throwable?) : RuntimeException(wrapped) {
    enum class ErrorType(val errorString: String) {
        LOCATION_RETRIEVAL_TIMEOUT("client_gps_timeout"),
        LOCATION_RETRIEVAL_ERROR("client_gps_error"),
        LOCAL_TOPIC_ERROR("server_error"),
        LOCAL_TOPIC_TIMEOUT("server_timeout")
    }
}
