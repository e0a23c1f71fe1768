// Stand-in for Jewel's orientation of a divider.
package org.jetbrains.jewel.ui

enum class Orientation { Horizontal, Vertical }
