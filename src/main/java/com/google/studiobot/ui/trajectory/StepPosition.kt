package com.google.studiobot.ui.trajectory

/**
 * Represents the position of a step within a sequence of consecutive steps.
 */
enum class StepPosition {
  /** Indicates that the step is the only one in the sequence (standalone). */
  SINGLE,

  /** Indicates that the step is the first in a sequence. */
  TOP,

  /** Indicates that the step is in the middle of a sequence. */
  MIDDLE,

  /** Indicates that the step is the last in a sequence. */
  BOTTOM
}
