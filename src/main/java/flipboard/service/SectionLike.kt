package flipboard.service

/**
 * A section as a row of a database table: the table it is stored in and its row id there.
 */
interface SectionLike {
    fun getRowId(): Int
    fun getTableName(): String
}
