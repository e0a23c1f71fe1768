// Stand-in for the host's StudioBot prompt builder.
package com.android.tools.idea.studiobot.prompts.impl

import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class PromptBuilderImpl(val project: Project) {
  private val messages = mutableListOf<Prompt.Message>()

  class MessageBuilder {
    internal val chunks = mutableListOf<Prompt.Chunk>()

    fun text(text: String, filesUsed: Collection<VirtualFile>) {
      chunks += Prompt.TextChunk(text, filesUsed)
    }

    fun blob(data: ByteArray, mimeType: MimeType, filesUsed: Collection<VirtualFile>, metadata: Map<String, String>) {
      chunks += Prompt.BlobChunk(data, mimeType, filesUsed)
    }
  }

  class ContextBuilder {
    internal val files = mutableListOf<Prompt.ContextFile>()

    fun files(files: List<Prompt.ContextFile>) {
      this.files += files
    }
  }

  fun systemMessage(build: MessageBuilder.() -> Unit) = apply { messages += Prompt.SystemMessage(MessageBuilder().apply(build).chunks) }

  fun userMessage(build: MessageBuilder.() -> Unit) = apply { messages += Prompt.UserMessage(MessageBuilder().apply(build).chunks) }

  fun modelMessage(build: MessageBuilder.() -> Unit) = apply { messages += Prompt.ModelMessage(MessageBuilder().apply(build).chunks) }

  fun context(build: ContextBuilder.() -> Unit) = apply { messages += Prompt.ContextMessage(ContextBuilder().apply(build).files) }

  fun build(): Prompt = Prompt(messages.toList())
}
