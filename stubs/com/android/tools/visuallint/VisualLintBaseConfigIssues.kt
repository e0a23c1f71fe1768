// Stand-in for Android Studio's record of the issues a base configuration has; the one rule here needs none.
package com.android.tools.visuallint

class VisualLintBaseConfigIssues
