package eu.lorbedor.fitnessdroid.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// Khai báo ở top-level: một instance DataStore duy nhất cho file "settings".
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
