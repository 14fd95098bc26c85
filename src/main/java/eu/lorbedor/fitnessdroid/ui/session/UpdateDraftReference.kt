package eu.lorbedor.fitnessdroid.ui.session

@Suppress("unused") // Used as a method reference passed to the pager pages.
private fun UpdateDraftReference(viewModel: SessionViewModel): (Long, (SetDraft) -> SetDraft) -> Unit {
    // Callers pass a transform from the current SetDraft to its replacement, not a value.
    return viewModel::updateDraft
}
