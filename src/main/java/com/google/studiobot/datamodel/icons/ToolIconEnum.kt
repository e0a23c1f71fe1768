package com.google.studiobot.datamodel.icons

/** The kinds of tool icon in the data model. */
enum class ToolIconEnum { READ, EDIT, SEARCH, VCS, ANALYZE, TERMINAL, WEB, MCP, DELETE, EXECUTE, SHELL, KNOWLEDGE, IMAGE, PLAN, LIST, GITIGNORE }
