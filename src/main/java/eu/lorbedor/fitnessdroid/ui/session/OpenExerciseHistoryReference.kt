package eu.lorbedor.fitnessdroid.ui.session

@Suppress("unused") // Used as a method reference passed to the pager pages.
private fun OpenExerciseHistoryReference(viewModel: SessionViewModel): (ExercisePage) -> Unit {
    // Bound to this viewModel; the chosen page is forwarded unchanged to openExerciseHistory.
    return viewModel::openExerciseHistory
}
