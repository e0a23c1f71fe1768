/*
 * Builds dotted tag strings for timeline layout elements: each nested object shadows the private
 * base with its parent's path plus one segment, and its public constants append a final segment.
 */
package com.google.studiobot.ui

object LayoutTags {
     private const val base = "trajectory"

     const val timelineRoot: String = "$base.timeline"

     object Timeline {
          private const val base = "$timelineRoot"

          object Content {
               private const val base = "$timelineRoot.content"
               const val root: String = "$base.root"

               object History {
                    private const val base = "${Content.base}.history"
                    const val root: String = "$base.root"
               }

               object QueryBox {
                    private const val base = "${Content.base}.queryBox"
                    const val root: String = "$base.root"
                    /**
                     * Resolves to "trajectory.timeline.content.queryBox.textField", since
                     * Content.base already carries the timeline prefix.
                     */
                    const val textField: String = "$base.textField"
                    const val submitButton: String = "$base.submitButton"
                    const val stopButton: String = "$base.stopButton"
                    const val modelPickerButton: String = "$base.modelPickerButton"
               }
          }
     }
}
