/*
 * Holds one mls_conversation_state row, where snapshot_json is the only nullable column.
 */
package dev.solnetor.galletra.db

public data class Mls_conversation_state(
  public val conversation_id: String,
  public val snapshot_json: String?,
  public val bootstrapped: Long,
  public val last_artifact_sequence: Long,
)
