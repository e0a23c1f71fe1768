// Stand-in for Android Studio's DropDownAction: a titled group of actions shown as a drop-down.
package com.android.tools.adtui.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup

open class DropDownAction(title: String?, vararg actions: AnAction) : DefaultActionGroup(title, actions.toList())
