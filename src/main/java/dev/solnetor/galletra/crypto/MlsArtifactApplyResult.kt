/*
 * Lists three outcomes: applied, skipped, or retry later.
 */
package dev.solnetor.galletra.crypto

enum class MlsArtifactApplyResult {
  APPLIED,
  SKIPPED,
  RETRY_LATER,
}
