package eu.lorbedor.fitnessdroid.ui.session

@Suppress("unused") // Used as a method reference passed to the pager pages.
private fun LogSetReference(viewModel: SessionViewModel): (Long) -> Unit {
    // Bound to this viewModel; the Long is forwarded to logSet as given.
    return viewModel::logSet
}
