/*
 * Holds one mls_join_session_state row as returned by the join-session select queries.
 */
package dev.solnetor.galletra.db

public data class Mls_join_session_state(
  public val session_id: String,
  public val serialized_state: String,
  public val created_at_epoch_ms: Long,
)
