package eu.lorbedor.fitnessdroid.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps one DataStore for file "auth", separate from "settings".
 */
private val Context.authDataStore: DataStore<Preferences> by preferencesDataStore(name = "auth")
