package flipboard.util

/** Why finding the user's location, or the local topics near it, failed; [exception] is the cause. */
class LocationException(val errorType: LocationErrorType, val exception: Throwable) : Exception(errorType.errorString, exception) {
    enum class LocationErrorType(val errorString: String) {
        LOCATION_RETRIEVAL_TIMEOUT("location_retrieval_timeout"),
        LOCATION_RETRIEVAL_ERROR("location_retrieval_error"),
        LOCAL_TOPIC_TIMEOUT("local_topic_timeout"),
        LOCAL_TOPIC_ERROR("local_topic_error")
    }
}
