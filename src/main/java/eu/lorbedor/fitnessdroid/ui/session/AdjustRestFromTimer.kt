package eu.lorbedor.fitnessdroid.ui.session

/** Adjusts the rest timer. */
@Suppress("unused")
private fun AdjustRestFromTimer(viewModel: SessionViewModel): (Int) -> Unit {
    // Bound reference, so calls reach this viewModel with the Int passed through unchanged.
    return viewModel::adjustRest
}
