package com.android.studio.ml.bot.ui

/** The name of the application the plug-in runs in, as the onboarding pages show it. */
class ApplicationNameProvider(val applicationName: String = "the IDE")
