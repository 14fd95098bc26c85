package eu.lorbedor.fitnessdroid.ui.session

/** Skips the current rest period. */
@Suppress("unused")
private fun SkipRestFromTimer(viewModel: SessionViewModel): () -> Unit = viewModel::skipRest
