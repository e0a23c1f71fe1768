/*
 * Answers the StudioBotFlags feature questions by reading StudioFlags entries and, for a few
 * questions, the current user's business status from GeminiUserInfoProvider. The class keeps no
 * fields, so every call reads its source anew, and two calls may disagree if a flag or the
 * signed-in user changes between them. Most methods pass a flag's value through unchanged. A
 * handful return fixed constants, one converts a numeric flag to Long, and one maps an enum onto
 * the interface's own enum. Two combine a flag with the business check or with another method of
 * this class. No method needs another to be called first.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.tools.idea.flags.StudioFlags

/**
 * Implements StudioBotFlags with no constructor arguments and no state, so any number of instances
 * give the same answers at the same moment.
 */
class AndroidStudioGeminiFlags : StudioBotFlags {
  override fun alwaysShareContext(): Boolean {
    // Business users always get true here, whatever any flag says. The user info is fetched from
    // the provider's current value on every call, so a change of signed-in user shows up on the
    // next call.
    return GeminiUserInfo.isBusiness(GeminiUserInfoProvider.current().userInfo.value)
  }

  override fun isEditorActionContextEnabled() =
    StudioFlags.STUDIOBOT_EDITOR_ACTION_CONTEXT_ENABLED.get()

  /**
   * Each transform-related method below reads its own flag, and none checks this one. For example,
   * isTransformHistoryEnabled can report true while transforms themselves are off.
   */
  override fun areTransformsEnabled() = StudioFlags.STUDIOBOT_TRANSFORMS_ENABLED.get()

  override fun isTransformHistoryEnabled() = StudioFlags.STUDIOBOT_TRANSFORM_HISTORY_ENABLED.get()

  override fun showTransformHistoryForwardBack() =
    StudioFlags.STUDIOBOT_SHOW_TRANSFORM_HISTORY_FORWARD_BACK.get()

  override fun allowTransformsWithCitations() =
    StudioFlags.STUDIOBOT_ALLOW_TRANSFORMS_WITH_CITATIONS.get()

  override fun isMultiFileTransformOutputEnabled() =
    StudioFlags.STUDIOBOT_MULTIFILE_TRANSFORM_OUTPUT_ENABLED.get()

  override fun isTransformSessionDiffEditorViewerEnabled() =
    StudioFlags.STUDIOBOT_TRANSFORM_SESSION_DIFF_EDITOR_VIEWER_ENABLED.get()

  override fun areFlexibleTransformSuggestionsEnabled() =
    StudioFlags.STUDIOBOT_FLEXIBLE_TRANSFORM_SUGGESTIONS_ENABLED.get()

  override fun areExperimentalSlashActionsEnabled() =
    StudioFlags.STUDIOBOT_EXPERIMENTAL_SLASH_COMMANDS_ENABLED.get()

  override fun isContextAttachmentEnabled() = StudioFlags.STUDIOBOT_CONTEXT_ATTACHMENT_ENABLED.get()

  override fun isFolderContextSelectionEnabled(): Boolean {
    // Business users bypass the flag. A business user with
    // STUDIOBOT_FOLDER_CONTEXT_SELECTION_ENABLED off still gets true, while a non-business user
    // gets exactly the flag's value.
    if (GeminiUserInfo.isBusiness(GeminiUserInfoProvider.current().userInfo.value)) {
      return true
    }
    return StudioFlags.STUDIOBOT_FOLDER_CONTEXT_SELECTION_ENABLED.get()
  }

  /**
   * The flag value is converted to Long to fit the interface's return type. No clamping is
   * applied, so a zero or negative setting reaches callers unchanged.
   */
  override fun folderContextMaxIncludedFiles() =
    StudioFlags.STUDIOBOT_FOLDER_CONTEXT_MAX_INCLUDED_FILES.get().toLong()

  override fun isAttachmentSupportEnabled() = StudioFlags.STUDIOBOT_ATTACHMENTS.get()

  override fun isTestGenerationEnabled() = StudioFlags.STUDIOBOT_AGENTIC_TEST_GENERATION.get()

  override fun isTestScenarioGenerationEnabled() =
    StudioFlags.STUDIOBOT_GENERATE_TEST_SCENARIOS.get()

  override fun useCurrentFileContext() = StudioFlags.STUDIOBOT_CURRENT_FILE_CONTEXT.get()

  override fun useRecentFilesContext() = StudioFlags.STUDIOBOT_RECENT_FILES_CONTEXT.get()

  override fun useAgentsMdContext() = StudioFlags.STUDIOBOT_AGENTS_MD_FILES_CONTEXT.get()

  override fun isAgentsMdGenerationEnabled() = StudioFlags.STUDIOBOT_AGENTS_MD_GENERATION.get()

  override fun isKbEnabled(): Boolean = StudioFlags.STUDIOBOT_KNOWLEDGE_BASE_RAG.get()

  override fun useBm25ForFindFilesTool() = StudioFlags.STUDIOBOT_USE_BM25_FOR_FIND_FILES.get()

  override fun useBm25ForGrepTool() = StudioFlags.STUDIOBOT_USE_BM25_FOR_GREP.get()

  override fun isCompilerErrorContextEnabled() =
    StudioFlags.STUDIOBOT_COMPILER_ERROR_CONTEXT_ENABLED.get()

  override fun isProjectFactsContextEnabled() =
    StudioFlags.STUDIOBOT_PROJECT_FACTS_CONTEXT_ENABLED.get()

  override fun isCommitMessageSuggestionEnabled() =
    StudioFlags.COMMIT_MESSAGE_SUGGESTION.get()

  override fun isCommitMessageSuggestionOverrideEnabled() =
    StudioFlags.COMMIT_MESSAGE_SUGGESTION_OVERRIDE.get()

  override fun isRethinkVariableNamesActionEnabled() =
    StudioFlags.AI_RETHINK_ACTION.get()

  override fun isRenameActionEnabled(): Boolean = StudioFlags.AI_RENAME_ACTION.get()

  override fun isPromptLibraryEnabled(): Boolean = StudioFlags.STUDIOBOT_PROMPT_LIBRARY_ENABLED.get()

  /**
   * Fixed to true; no flag controls built-in prompts in this implementation.
   */
  override fun usePromptLibraryBuiltInPrompts(): Boolean = true

  override fun isPromptLibraryRulesEnabled(): Boolean = StudioFlags.STUDIOBOT_PROMPT_LIBRARY_RULES_ENABLED.get()

  override fun isPromptLibraryChatLookupEnabled(): Boolean = StudioFlags.STUDIOBOT_PROMPT_LIBRARY_CHAT_LOOKUP_ENABLED.get()

  override fun isAgentNotificationsEnabled(): Boolean = StudioFlags.STUDIOBOT_AGENT_NOTIFICATIONS.get()

  /**
   * The MCP methods from here on each read an independent flag, and none is gated on this host
   * flag. Combining them, for instance requiring the host before showing settings, is left to
   * callers.
   */
  override fun isMcpHostEnabled() = StudioFlags.STUDIOBOT_MCP_HOST_ENABLED.get()

  override fun isMcpAuthEnabled() = StudioFlags.STUDIOBOT_MCP_AUTH_ENABLED.get()

  override fun isMcpSettingsEnabled() = StudioFlags.STUDIOBOT_MCP_SETTINGS_ENABLED.get()

  override fun isMcpRegistryEnabled() = StudioFlags.STUDIOBOT_MCP_REGISTRY_ENABLED.get()

  override fun isStudiobotMcpUiServersEnabled() = StudioFlags.STUDIOBOT_MCP_UI_SERVERS_ENABLED.get()

  override fun isAutoScrollButtonEnabled() =
    StudioFlags.STUDIOBOT_SCROLL_TO_BOTTOM_ENABLED.get()

  override fun isApplyChangesActionEnabled() =
    StudioFlags.STUDIOBOT_APPLY_CHANGES_ACTION_ENABLED.get()

  override fun isReplaceTextToolEnabled() =
    StudioFlags.STUDIOBOT_REPLACE_TEXT_TOOL_ENABLED.get()

  /**
   * Always false here, independent of any flag.
   */
  override fun isAcceptChangesActionEnabled(): Boolean = false

  override fun isQueryCodeCompletionEnabled() =
    StudioFlags.STUDIOBOT_QUERY_CODE_COMPLETION_ENABLED.get()

  override fun isQueryCyclicExpandEnabled() =
    StudioFlags.STUDIOBOT_QUERY_CYCLIC_EXPAND.get()

  override fun isIncludeSymbolReferences() = StudioFlags.STUDIOBOT_INCLUDE_SYMBOL_REFERENCES.get()

  override fun isReadOutlineToolEnabled() = StudioFlags.STUDIOBOT_READ_OUTLINE_TOOL.get()

  override fun isFindDeclarationToolEnabled() = StudioFlags.STUDIOBOT_FIND_DECLARATION_TOOL.get()

  override fun isReadUrlToolEnabled() = StudioFlags.STUDIOBOT_READ_URI_TOOL.get()

  override fun isShowThoughts() = StudioFlags.STUDIOBOT_SHOW_THOUGHTS.get()

  override fun isCodeSearchPaginationEnabled(): Boolean = StudioFlags.STUDIOBOT_CODE_SEARCH_PAGINATION_ENABLED.get()

  override fun isSuggestionSmartGroupingEnabled(): Boolean = StudioFlags.STUDIOBOT_SUGGESTION_SMART_GROUPING_ENABLED.get()

  override fun isFixWithGeminiEditorActionEnabled() = StudioFlags.FIX_WITH_AI_EDITOR_ACTION.get()

  override fun areBuildConfigFilesInAskGeminiContextIncluded() =
    StudioFlags.STUDIOBOT_ASK_GEMINI_INCLUDE_BUILD_FILES_IN_CONTEXT.get()

  override fun supportGiasEnterprise() = StudioFlags.STUDIOBOT_SUPPORT_GIAS_ENTERPRISE.get()

  /**
   * Translates each StudioFlags.DasherSupportMode constant to the interface's
   * DasherAccountSupportMode of the same name, so AUTO becomes Auto. The when expression has no
   * else branch, so it must cover every constant; adding a constant to the source enum stops this
   * from compiling until a branch is added.
   */
  override fun supportGiasDasherAccounts(): StudioBotFlags.Companion.DasherAccountSupportMode {
    return when (StudioFlags.STUDIOBOT_SUPPORT_GIAS_DASHER_ACCOUNTS.get()) {
      StudioFlags.DasherSupportMode.NEVER -> StudioBotFlags.Companion.DasherAccountSupportMode.Never
      StudioFlags.DasherSupportMode.AUTO -> StudioBotFlags.Companion.DasherAccountSupportMode.Auto
      StudioFlags.DasherSupportMode.ALWAYS -> StudioBotFlags.Companion.DasherAccountSupportMode.Always
    }
  }

  override fun isShowShimmeringPlaceholder() = StudioFlags.STUDIOBOT_SHIMMER_PLACEHOLDER.get()

  /**
   * Fixed to false, unlike areExperimentalSlashActionsEnabled, which follows a flag.
   */
  override fun isSlashCommandEnabled() = false

  override fun isJpsToolEnabled() = StudioFlags.STUDIOBOT_JPS_TOOLS.get()

  override fun isAgentModeEnabled() = StudioFlags.GEMINI_AGENT_MODE.get()

  override fun isNewProjectAgentEnabled() = StudioFlags.GEMINI_NEW_PROJECT_AGENT.get()

  override fun isWebSearchToolEnabled() = StudioFlags.GEMINI_WEB_SEARCH_TOOL_ENABLED.get()

  override fun isAdvertiserEnabled() = StudioFlags.GEMINI_SHOW_SIGN_IN_DIALOG.get()

  override fun isBringYourOwnKeyEnabled() = StudioFlags.GEMINI_BRING_YOUR_OWN_KEY_ENABLED.get()

  override fun verifyUserTierInAidaRpcs() = StudioFlags.GEMINI_VERIFY_USER_TIER_IN_ALL_AIDA_RPCS.get()

  override fun isNextPredictionEnabled() = StudioFlags.GEMINI_NEXT_PREDICTION.get()

  override fun isNextPredictionDebugSettingsEnabled() =
    StudioFlags.GEMINI_NEXT_PREDICTION_DEBUG_SETTINGS.get()

  /**
   * Picks one of two separate flags by mode: agent mode reads the agent-mode banner flag and chat
   * reads the chat banner flag. The two can therefore be toggled independently.
   */
  override fun isQueryStateInTimelineEnabled(isAgentMode: Boolean): Boolean {
    return if (isAgentMode) {
      StudioFlags.STUDIOBOT_AGENT_MODE_QUERY_STATUS_BANNER_ENABLED.get()
    } else {
      StudioFlags.STUDIOBOT_CHAT_QUERY_STATUS_BANNER_ENABLED.get()
    }
  }

  override fun isPlanToolEnabled() = StudioFlags.STUDIOBOT_PLAN_TOOL_ENABLED.get()

  override fun isNewProjectAgentUiPlanEnabled() = StudioFlags.GEMINI_NEW_PROJECT_AGENT_WITH_PLANNER_UI.get()

  /**
   * True if either the TLDR flag or planning mode is on. With the TLDR flag off but
   * STUDIOBOT_PLANNING_MODE_ENABLED on, the result is still true, so turning off the TLDR flag
   * alone does not disable this.
   */
  override fun isTlDrModeEnabled() = StudioFlags.STUDIOBOT_TLDR_MODE_ENABLED.get() || isPlanningModeEnabled()

  override fun isMultiSessionChatEnabled() = StudioFlags.STUDIOBOT_CHAT_MULTIPLE_SESSIONS_ENABLED.get()

  override fun isStopButtonEnabled() = StudioFlags.STUDIOBOT_STOP_BUTTON_ENABLED.get()

  /**
   * Depends only on the business check, not on any flag. Business users get true and others false,
   * re-evaluated on each call.
   */
  override fun deleteResponseAfterStop() =
    GeminiUserInfo.isBusiness(GeminiUserInfoProvider.current().userInfo.value)

  override fun isEditChatRequestButtonEnabled() = StudioFlags.STUDIOBOT_EDIT_CHAT_REQUEST_BUTTON_ENABLED.get()

  override fun isDeleteChatRequestButtonEnabled() = StudioFlags.STUDIOBOT_DELETE_CHAT_REQUEST_BUTTON_ENABLED.get()

  override fun isRegenerateChatRequestButtonEnabled() = StudioFlags.STUDIOBOT_REGENERATE_CHAT_REQUEST_BUTTON_ENABLED.get()

  /**
   * Always false in this implementation, with no flag behind it.
   */
  override fun isGCAModelPickerEnabled(): Boolean = false

  /**
   * Local, Gemma and remote model availability come from three separate flags. isLocalGemmaEnabled
   * does not consult this method, so it can be true while local models are reported off.
   */
  override fun isLocalModelsEnabled() = StudioFlags.LOCAL_MODELS_ENABLED.get()

  override fun isLocalGemmaEnabled() = StudioFlags.LOCAL_GEMMA_ENABLED.get()

  override fun isRemoteModelsEnabled() = StudioFlags.REMOTE_MODELS_ENABLED.get()

  /**
   * Always false in this implementation.
   */
  override fun isTerminalSelectionEnabled(): Boolean = false

  override fun isAgentChangesDrawerEnabled(): Boolean = StudioFlags.GEMINI_AGENT_CHANGES_DRAWER_ENABLED.get()

  override fun isWordDiffEnabled(): Boolean = StudioFlags.STUDIOBOT_WORD_DIFF_ENABLED.get()

  override fun isInlineDiffWordDiffIgnoreWhitespaceEnabled(): Boolean = StudioFlags.STUDIOBOT_INLINE_DIFF_WORD_DIFF_IGNORE_WHITESPACE.get()
  /**
   * The checkpoint and tips card answers are fixed to false rather than read from flags.
   */
  override fun isChatCheckpointEnabled(): Boolean = false

  override fun isTipsCardEnabled(): Boolean = false

  override fun isMessageQueueEnabled(): Boolean = StudioFlags.GEMINI_MESSAGE_QUEUE_ENABLED.get()
  override fun isAgentCriticEnabled(): Boolean = StudioFlags.STUDIOBOT_WRITE_CRITIC.get()
  /**
   * Reads its own flag and is not gated on isAgentCriticEnabled, so both can be true, or only this
   * one.
   */
  override fun isAgentCriticViaMainPassesEnabled(): Boolean = StudioFlags.STUDIOBOT_WRITE_CRITIC_MAIN_PASSES.get()
  override fun isAskUserToolEnabled(): Boolean = StudioFlags.STUDIOBOT_ASK_USER_TOOL_ENABLED.get()

  override fun isRunShellCommandEnabled(): Boolean = StudioFlags.STUDIOBOT_SHELL_TOOL.get()

  override fun isPermissionModelEnabled() = StudioFlags.STUDIOBOT_PERMISSION_MODEL.get()

  override fun useLucindexForRag(): Boolean = StudioFlags.STUDIOBOT_RAG_USE_LUCINDEX.get()

  override fun isRemoveRedundantToolCalls(): Boolean = StudioFlags.STUDIOBOT_REMOVE_REDUNDANT_TOOL_CALLS.get()

  override fun isDisplayTokenUsage() = StudioFlags.STUDIOBOT_DISPLAY_TOKEN_USAGE.get()

  override fun isContextCompressionEnabled() = StudioFlags.STUDIOBOT_CONTEXT_COMPRESSION.get()

  override fun isG1IntegrationEnabled() = StudioFlags.STUDIOBOT_IS_G1_INTEGRATION_ENABLED.get()

  override fun isIdeHistoryEventsInContext() =
    StudioFlags.STUDIOBOT_IS_IDE_HISTORY_EVENTS_IN_CONTEXT.get()

  override fun isSkillsEnabled() = StudioFlags.STUDIOBOT_IS_SKILLS_ENABLED.get()

  override fun isQuickEditEnabled() = StudioFlags.STUDIOBOT_IS_QUICK_EDIT_ENABLED.get()

  /**
   * This flag also drives isTlDrModeEnabled and isAskModeInDropdownEnabled, so switching it
   * changes all three answers at once.
   */
  override fun isPlanningModeEnabled(): Boolean = StudioFlags.STUDIOBOT_PLANNING_MODE_ENABLED.get()

  /**
   * Returned without conversion or bounds checking, so callers see the flag's raw value, including
   * zero.
   */
  override fun maxAgentLlmCalls() = StudioFlags.STUDIOBOT_MAX_AGENT_LLM_CALLS.get()

  override fun isAiCodeBackendEnabled() = StudioFlags.STUDIOBOT_AI_CODE_ENABLED.get()

  override fun isContextAttachmentChangesEnabled(): Boolean =
    StudioFlags.STUDIOBOT_CONTEXT_ATTACHMENT_CHANGES_ENABLED.get()

  /**
   * Reads the same flag as isPlanningModeEnabled, so the two always agree at a given moment.
   */
  override fun isAskModeInDropdownEnabled() = StudioFlags.STUDIOBOT_PLANNING_MODE_ENABLED.get()

  override fun isTrajectoryUiEnabledInToolWindow(): Boolean =
    StudioFlags.STUDIOBOT_TRAJECTORY_UI_TOOL_WINDOW_ENABLED.get()

  /**
   * The tool-window and editor-tab trajectory UIs are read from two different flags, so either can
   * be enabled without the other.
   */
  override fun isTrajectoryUiEnabledInEditorTabs(): Boolean =
    StudioFlags.STUDIOBOT_TRAJECTORY_UI_EDITOR_ACTION_ENABLED.get()
}
