/*
 * Four sync states: synced, pending, offline or error.
 */
package eu.lorbedor.fitnessdroid.data

enum class SyncStatus {
    SYNCED,
    PENDING,
    OFFLINE,
    ERROR
}
