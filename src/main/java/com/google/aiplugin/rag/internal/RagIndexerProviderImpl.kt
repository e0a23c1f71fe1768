/*
 * Lazily selects and builds a single RagIndexer the first time `indexer` is read, then caches the
 * result, including null, so later reads skip the lock. A lock-guarded three-state machine
 * (NotReady, UnderConstruction, Ready) controls this, and a read that re-enters during
 * construction throws instead of recursing. After creation, the indexer's class name and version
 * are compared with a key stored in PropertiesComponent, and a mismatch requests an index rebuild.
 * Disposable indexers are disposed with the provider, and test helpers reset the state or override
 * the mode system property.
 */
package com.google.aiplugin.rag.internal

import com.android.studio.ml.bot.StudioBotFlags
import com.google.aiplugin.rag.bm25.CrawlerBm25Indexer
import com.google.aiplugin.rag.bm25.LucindexBm25Indexer
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.StackOverflowPreventedException
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.TestOnly
import org.jetbrains.annotations.VisibleForTesting

/*
 * select a definite [RagIndexer] only once.
 */
@VisibleForTesting
class RagIndexerProviderImpl
@JvmOverloads
internal constructor(
  private val coroutineScope: CoroutineScope,
  private val factorySelector: () -> RagIndexerFactory? = ::selectFactory,
) : RagIndexerProvider, Disposable.Default {
  private val logger: Logger = Logger.getInstance(RagIndexerProviderImpl::class.java)
  // Volatile so the unlocked fast path below sees a Ready state that was published under the lock.
  @Volatile private var indexerState: IndexerState = IndexerState.NotReady
  private val indexerStateLock = Object()

  override val indexer: RagIndexer?
    get() {
      (indexerState as? IndexerState.Ready)?.let {
        return it.indexer
      }

      // JVM monitors are reentrant, so only a same-thread call made during createIndexer can see
      // UnderConstruction; other threads block here until construction finishes.
      return synchronized(indexerStateLock) {
        when (val indexerState = indexerState) {
          is IndexerState.Ready -> indexerState.indexer
          IndexerState.UnderConstruction ->
            throw StackOverflowPreventedException(
              "Tried to access RagIndexer.getInstance() while RagIndexer under construction"
            )
          IndexerState.NotReady -> {
            this.indexerState = IndexerState.UnderConstruction
            try {
              val indexer = createIndexer()
              // Ready is set before registration and the rebuild check, so any read of `indexer`
              // from those steps returns this value instead of throwing.
              this.indexerState = IndexerState.Ready(indexer)
              if (indexer is Disposable) {
                Disposer.register(this@RagIndexerProviderImpl, indexer)
              }
              requestIndexRebuildIfNecessary(indexer)
              indexer
            } finally {
              // Still UnderConstruction here only if createIndexer threw, so the state returns to
              // NotReady and a later read retries. A null from a failed factory is cached as
              // Ready(null) and is not retried.
              if (this.indexerState == IndexerState.UnderConstruction)
                this.indexerState = IndexerState.NotReady
            }
          }
        }
      }
    }

  /**
   * Attempts to create the [RagIndexer] using the selected factory. If this throws an exception, we
   * report it and return `null`.
   */
  private fun createIndexer(): RagIndexer? {
    val selectedFactory = factorySelector()
    logger.info("Selected RagIndexer: $selectedFactory")

    return try {
      selectedFactory?.createIndexer(coroutineScope)
    } catch (e: Exception) {
      // Control-flow and re-entrance exceptions propagate to the caller. Any other failure is
      // reported and becomes a null indexer.
      if (e is ControlFlowException || e is StackOverflowPreventedException) throw e

      val message = "Factory $selectedFactory could not create a RagIndexer"
      reportRagIndexError(message, e, null)
      logger.warn(message, e)
      null
    }
  }

  private fun requestIndexRebuildIfNecessary(indexer: RagIndexer?) {
    try {
      // For example, class com.x.Foo with version 3 gives "com.x.Foo/v3". With no indexer the key
      // is null.
      val currentKey = indexer?.let { "${it::class.qualifiedName}/v${it.version}" }
      val storedKey = PropertiesComponent.getInstance().getValue(LAST_INDEXER_KEY_PROPERTY)

      // On the first run the stored key is absent, so a non-null indexer triggers a rebuild. A
      // class or version change does the same.
      if (storedKey != currentKey) {
        logger.info("RagIndexer changed from $storedKey to $currentKey - requesting rebuild")
        indexer?.requestIndexRebuild()
        PropertiesComponent.getInstance().setValue(LAST_INDEXER_KEY_PROPERTY, currentKey)
      }
    } catch (e: Exception) {
      if (e is ControlFlowException || e is StackOverflowPreventedException) throw e
      val message = "Could not rebuild indexer $indexer"
      reportRagIndexError(message, e)
      logger.warn(message, e)
    }
  }

  private fun clearState() {
    synchronized(indexerStateLock) {
      // Only a Ready state is reset, and its indexer is disposed first. NotReady and
      // UnderConstruction are left untouched.
      if (indexerState is IndexerState.Ready) {
        val indexer = (indexerState as? IndexerState.Ready)?.indexer
        (indexer as? Disposable)?.also { Disposer.dispose(it) }
        indexerState = IndexerState.NotReady
      }
    }
  }

  private sealed class IndexerState {
    data object NotReady : IndexerState()

    data object UnderConstruction : IndexerState()

    data class Ready(val indexer: RagIndexer?) : IndexerState()
  }

  companion object {
    private const val LAST_INDEXER_KEY_PROPERTY: String =
        "com.google.aiplugin.rag.indexer.implementation"

    /** A property that controls the mode of the indexer. */
    @TestOnly const val RAG_INDEX_PROPERTY_KEY = "gemini.rag.index"

    @TestOnly
    fun clearState() {
      (ApplicationManager.getApplication()?.getServiceIfCreated(RagIndexerProvider::class.java)
          as? RagIndexerProviderImpl)
        ?.clearState()
    }

    @TestOnly
    fun overrideIndexerMode(newMode: IndexerMode): Disposable {
      // setProperty returns the previous value. The returned Disposable restores that value, or
      // clears the property if there was none.
      val oldValue = System.setProperty(RAG_INDEX_PROPERTY_KEY, newMode.modeName)
      return Disposable {
        if (oldValue == null) System.clearProperty(RAG_INDEX_PROPERTY_KEY)
        else {
          System.setProperty(RAG_INDEX_PROPERTY_KEY, oldValue)
        }
      }
    }

    /**
     * NONE yields no factory, which caches a null indexer. BM25 chooses between the two BM25
     * indexers using a StudioBot flag.
     */
    private fun selectFactory(): RagIndexerFactory? =
      when (IndexerModeProvider.currentMode) {
        IndexerMode.BM25 ->
          if (StudioBotFlags.getInstance().useLucindexForRag()) LucindexBm25Indexer
          else CrawlerBm25Indexer
        IndexerMode.NONE -> null
      }
  }
}
