package flipboard.activities

sealed class IdNamePair(
        /**
         * Returns the id of this pair.
         */
        val id: Int,
        /**
         * Returns the name of this pair.
         */
        val name: String?
)
