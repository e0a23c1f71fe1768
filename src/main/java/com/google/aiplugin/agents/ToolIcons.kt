/*
 * Translates the data model's tool icon values into the plugin's ToolIcon type by pairing each
 * value with the BasicToolIcon entry of the same name.
 */
package com.google.aiplugin.agents

import com.google.studiobot.datamodel.icons.ToolIconEnum

/**
 * The when has no else branch, so a new ToolIconEnum value stops this from compiling until a
 * branch is added for it.
 */
fun ToolIconEnum.toIcon(): ToolIcon =
    when (this) {
        ToolIconEnum.READ -> BasicToolIcon.READ
        ToolIconEnum.EDIT -> BasicToolIcon.EDIT
        ToolIconEnum.SEARCH -> BasicToolIcon.SEARCH
        ToolIconEnum.VCS -> BasicToolIcon.VCS
        ToolIconEnum.ANALYZE -> BasicToolIcon.ANALYZE
        ToolIconEnum.TERMINAL -> BasicToolIcon.TERMINAL
        ToolIconEnum.WEB -> BasicToolIcon.WEB
        ToolIconEnum.MCP -> BasicToolIcon.MCP
        ToolIconEnum.DELETE -> BasicToolIcon.DELETE
        ToolIconEnum.EXECUTE -> BasicToolIcon.EXECUTE
        ToolIconEnum.SHELL -> BasicToolIcon.SHELL
        ToolIconEnum.KNOWLEDGE -> BasicToolIcon.KNOWLEDGE
        ToolIconEnum.IMAGE -> BasicToolIcon.IMAGE
        ToolIconEnum.PLAN -> BasicToolIcon.PLAN
        ToolIconEnum.LIST -> BasicToolIcon.LIST
        ToolIconEnum.GITIGNORE -> BasicToolIcon.GITIGNORE
    }
