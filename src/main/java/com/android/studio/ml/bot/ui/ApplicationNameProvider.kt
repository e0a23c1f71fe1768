/*
 * Holds an application name, which defaults to "the IDE" when none is given.
 */
package com.android.studio.ml.bot.ui

class ApplicationNameProvider(val applicationName: String = "the IDE")
