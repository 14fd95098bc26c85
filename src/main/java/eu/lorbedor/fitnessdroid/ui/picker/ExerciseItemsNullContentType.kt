package eu.lorbedor.fitnessdroid.ui.picker

// Default content type of the exercise items: null for every item.
object ExerciseItemsNullContentType : (ExerciseRow) -> Any? {
    /**
     * Same value for every row, so all items count as one content type.
     */
    override fun invoke(item: ExerciseRow): Any? = null
}
