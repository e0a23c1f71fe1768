/*
 * Declares the plug-in's feature switches as an interface that the application supplies as a
 * service. Callers read it through getInstance() or the instance property. Most switches are plain
 * Boolean queries; a few return a count or limit, or an account-support mode. The one default
 * method combines the local and remote model switches.
 */
package com.android.studio.ml.bot

import com.intellij.openapi.application.ApplicationManager

/** The plug-in's feature switches. */
interface StudioBotFlags {
  fun alwaysShareContext(): Boolean
  fun isEditorActionContextEnabled(): Boolean
  fun areTransformsEnabled(): Boolean
  fun isTransformHistoryEnabled(): Boolean
  fun showTransformHistoryForwardBack(): Boolean
  fun allowTransformsWithCitations(): Boolean
  fun isMultiFileTransformOutputEnabled(): Boolean
  fun isTransformSessionDiffEditorViewerEnabled(): Boolean
  fun areFlexibleTransformSuggestionsEnabled(): Boolean
  fun areExperimentalSlashActionsEnabled(): Boolean
  fun isContextAttachmentEnabled(): Boolean
  fun isFolderContextSelectionEnabled(): Boolean
  fun folderContextMaxIncludedFiles(): Long
  fun isAttachmentSupportEnabled(): Boolean
  fun isTestGenerationEnabled(): Boolean
  fun isTestScenarioGenerationEnabled(): Boolean
  fun useCurrentFileContext(): Boolean
  fun useRecentFilesContext(): Boolean
  fun useAgentsMdContext(): Boolean
  fun isAgentsMdGenerationEnabled(): Boolean
  fun isKbEnabled(): Boolean
  fun useBm25ForFindFilesTool(): Boolean
  fun useBm25ForGrepTool(): Boolean
  fun isCompilerErrorContextEnabled(): Boolean
  fun isProjectFactsContextEnabled(): Boolean
  fun isCommitMessageSuggestionEnabled(): Boolean
  fun isCommitMessageSuggestionOverrideEnabled(): Boolean
  fun isRethinkVariableNamesActionEnabled(): Boolean
  fun isRenameActionEnabled(): Boolean
  fun isPromptLibraryEnabled(): Boolean
  fun usePromptLibraryBuiltInPrompts(): Boolean
  fun isPromptLibraryRulesEnabled(): Boolean
  fun isPromptLibraryChatLookupEnabled(): Boolean
  fun isAgentNotificationsEnabled(): Boolean
  fun isMcpHostEnabled(): Boolean
  fun isMcpAuthEnabled(): Boolean
  fun isMcpSettingsEnabled(): Boolean
  fun isMcpRegistryEnabled(): Boolean
  fun isStudiobotMcpUiServersEnabled(): Boolean
  fun isAutoScrollButtonEnabled(): Boolean
  fun isApplyChangesActionEnabled(): Boolean
  fun isReplaceTextToolEnabled(): Boolean
  fun isAcceptChangesActionEnabled(): Boolean
  fun isQueryCodeCompletionEnabled(): Boolean
  fun isQueryCyclicExpandEnabled(): Boolean
  fun isIncludeSymbolReferences(): Boolean
  fun isReadOutlineToolEnabled(): Boolean
  fun isFindDeclarationToolEnabled(): Boolean
  fun isReadUrlToolEnabled(): Boolean
  fun isShowThoughts(): Boolean
  fun isCodeSearchPaginationEnabled(): Boolean
  fun isSuggestionSmartGroupingEnabled(): Boolean
  fun isFixWithGeminiEditorActionEnabled(): Boolean
  fun areBuildConfigFilesInAskGeminiContextIncluded(): Boolean
  fun supportGiasEnterprise(): Boolean
  /**
   * Returns one of three modes rather than a Boolean: Never, Auto or Always.
   */
  fun supportGiasDasherAccounts(): DasherAccountSupportMode
  fun isShowShimmeringPlaceholder(): Boolean
  fun isSlashCommandEnabled(): Boolean
  fun isJpsToolEnabled(): Boolean
  fun isAgentModeEnabled(): Boolean
  fun isNewProjectAgentEnabled(): Boolean
  fun isWebSearchToolEnabled(): Boolean
  fun isAdvertiserEnabled(): Boolean
  fun isBringYourOwnKeyEnabled(): Boolean
  /**
   * When this is on, ProductBrandingProviderFactory's first-party branding names a business user's
   * provider as Business Tier instead of the default name.
   */
  fun verifyUserTierInAidaRpcs(): Boolean
  fun isNextPredictionEnabled(): Boolean
  fun isNextPredictionDebugSettingsEnabled(): Boolean
  /**
   * The only switch that takes an argument, so its answer can differ between agent mode and other
   * modes.
   */
  fun isQueryStateInTimelineEnabled(isAgentMode: Boolean): Boolean
  fun isPlanToolEnabled(): Boolean
  fun isNewProjectAgentUiPlanEnabled(): Boolean
  fun isTlDrModeEnabled(): Boolean
  fun isMultiSessionChatEnabled(): Boolean
  fun isStopButtonEnabled(): Boolean
  fun deleteResponseAfterStop(): Boolean
  fun isEditChatRequestButtonEnabled(): Boolean
  fun isDeleteChatRequestButtonEnabled(): Boolean
  fun isRegenerateChatRequestButtonEnabled(): Boolean
  fun isGCAModelPickerEnabled(): Boolean
  /**
   * LocalModelsProvider reports itself enabled exactly when this is on, so only then does it join
   * ModelProvider.enabledProviders().
   */
  fun isLocalModelsEnabled(): Boolean
  fun isLocalGemmaEnabled(): Boolean
  fun isRemoteModelsEnabled(): Boolean
  fun isTerminalSelectionEnabled(): Boolean
  fun isAgentChangesDrawerEnabled(): Boolean
  fun isWordDiffEnabled(): Boolean
  fun isInlineDiffWordDiffIgnoreWhitespaceEnabled(): Boolean
  fun isChatCheckpointEnabled(): Boolean
  fun isTipsCardEnabled(): Boolean
  fun isMessageQueueEnabled(): Boolean
  fun isAgentCriticEnabled(): Boolean
  fun isAgentCriticViaMainPassesEnabled(): Boolean
  fun isAskUserToolEnabled(): Boolean
  fun isRunShellCommandEnabled(): Boolean
  fun isPermissionModelEnabled(): Boolean
  fun useLucindexForRag(): Boolean
  fun isRemoveRedundantToolCalls(): Boolean
  fun isDisplayTokenUsage(): Boolean
  fun isContextCompressionEnabled(): Boolean
  fun isG1IntegrationEnabled(): Boolean
  fun isIdeHistoryEventsInContext(): Boolean
  fun isSkillsEnabled(): Boolean
  fun isQuickEditEnabled(): Boolean
  fun isPlanningModeEnabled(): Boolean
  /**
   * An Int limit rather than an on/off switch.
   */
  fun maxAgentLlmCalls(): Int
  fun isAiCodeBackendEnabled(): Boolean
  fun isContextAttachmentChangesEnabled(): Boolean
  fun isAskModeInDropdownEnabled(): Boolean
  fun isTrajectoryUiEnabledInToolWindow(): Boolean
  fun isTrajectoryUiEnabledInEditorTabs(): Boolean

  /**
   * True when either local or remote models are on. As an interface default, an implementation may
   * override it.
   */
  fun areExternalModelsEnabled(): Boolean = isLocalModelsEnabled() || isRemoteModelsEnabled()

  companion object {
    enum class DasherAccountSupportMode { Never, Auto, Always }

    // Looks up the implementation as an application service on every call; nothing is cached here.
    fun getInstance(): StudioBotFlags = ApplicationManager.getApplication().getService(StudioBotFlags::class.java)

    // Without this, the property's JVM getter would be getInstance(), which would clash with the
    // getInstance() function above. Java callers therefore use instance().
    @get:JvmName("instance")
    val instance: StudioBotFlags
      get() = getInstance()
  }
}
