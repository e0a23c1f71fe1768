package com.google.aiplugin.rag

import com.google.aiplugin.rag.internal.RagIndexer
import com.google.aiplugin.rag.internal.RagIndexerFactory
import com.google.aiplugin.rag.internal.RagIndexerProviderImpl
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.diagnostic.ControlFlowException
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Test

private class FakeIndexer : RagIndexer {
  override val version = 3
  var rebuilds = 0

  override fun requestIndexRebuild() {
    rebuilds++
  }
}

class RagIndexerProviderImplTest {
  private val scope = CoroutineScope(Dispatchers.Default)

  @Test fun creationIsRetriedAfterControlFlowOnly() {
    val indexer = FakeIndexer()
    var attempts = 0
    val provider = RagIndexerProviderImpl(scope) {
      RagIndexerFactory { if (attempts++ == 0) throw object : RuntimeException("cancelled"), ControlFlowException {} else indexer }
    }
    assertFailsWith<RuntimeException> { provider.indexer }
    assertSame(indexer, provider.indexer)
    assertSame(indexer, provider.indexer)
    assertEquals(2, attempts)

    // Any other failure gives no indexer, and that stays.
    val failing = RagIndexerProviderImpl(scope) { RagIndexerFactory { attempts++; error("no index") } }
    assertNull(failing.indexer)
    assertNull(failing.indexer)
    assertEquals(3, attempts)
  }

  @Test fun rebuildIsRequestedWhenTheStoredKeyChanges() {
    PropertiesComponent.getInstance().setValue("com.google.aiplugin.rag.indexer.implementation", "other/v1")
    val first = FakeIndexer()
    RagIndexerProviderImpl(scope) { RagIndexerFactory { first } }.indexer
    assertEquals(1, first.rebuilds)
    val second = FakeIndexer()
    RagIndexerProviderImpl(scope) { RagIndexerFactory { second } }.indexer
    assertEquals(0, second.rebuilds)
  }
}
