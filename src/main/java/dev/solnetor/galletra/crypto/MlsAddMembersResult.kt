/*
 * Holds the updated snapshot JSON, commit and welcome strings, and an epoch.
 */
package dev.solnetor.galletra.crypto

data class MlsAddMembersResult(
  val updatedSnapshotJson: String,
  val commit: String,
  val welcome: String,
  val epoch: Long,
)
