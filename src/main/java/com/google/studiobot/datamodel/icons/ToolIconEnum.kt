/*
 * Enumerates the icon kinds a tool can show.
 */
package com.google.studiobot.datamodel.icons

enum class ToolIconEnum { READ, EDIT, SEARCH, VCS, ANALYZE, TERMINAL, WEB, MCP, DELETE, EXECUTE, SHELL, KNOWLEDGE, IMAGE, PLAN, LIST, GITIGNORE }
