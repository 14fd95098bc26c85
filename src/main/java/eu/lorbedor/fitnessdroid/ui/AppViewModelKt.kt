@file:JvmName("AppViewModelKt")

package eu.lorbedor.fitnessdroid.ui

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import eu.lorbedor.fitnessdroid.AppContainer
import eu.lorbedor.fitnessdroid.FitnessDroidApplication

/**
 * Every AppViewModel gets the single AuthRepository held by the application's container.
 */
val AppViewModelFactory: ViewModelProvider.Factory = viewModelFactory {
    initializer {
        AppViewModel(appContainer().authRepository)
    }
}

/**
 * The cast requires the manifest's Application class to be FitnessDroidApplication; any other
 * class throws ClassCastException here.
 */
fun CreationExtras.appContainer(): AppContainer =
    (this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as FitnessDroidApplication).container
