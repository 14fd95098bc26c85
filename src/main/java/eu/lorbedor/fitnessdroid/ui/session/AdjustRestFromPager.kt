package eu.lorbedor.fitnessdroid.ui.session

/** Adjusts the rest timer. */
@Suppress("unused")
private fun AdjustRestFromPager(viewModel: SessionViewModel): (Int) -> Unit = viewModel::adjustRest
