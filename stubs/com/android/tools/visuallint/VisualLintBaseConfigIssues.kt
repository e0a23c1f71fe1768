// Stand-in for Android Studio's base configuration issues; the one lint rule here needs none.
package com.android.tools.visuallint

class VisualLintBaseConfigIssues
