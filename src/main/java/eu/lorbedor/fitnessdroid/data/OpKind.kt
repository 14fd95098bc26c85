/*
 * String kinds GymRepository writes into each PendingOp, one per kind of queued local change.
 */
package eu.lorbedor.fitnessdroid.data

/** Operation kind identifiers. */
object OpKind {
  const val START_SESSION = "start_session"
  const val COMPLETE_SESSION = "complete_session"
  const val ADD_EXERCISE = "add_exercise"
  const val ADD_SET = "add_set"
  const val UPDATE_SET = "update_set"
  const val REMOVE_SET = "remove_set"
}
