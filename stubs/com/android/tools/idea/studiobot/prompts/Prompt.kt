// Stand-in for the host's StudioBot prompt API: a prompt is a list of messages made of text and blob
// chunks, each naming the files it used; a context message carries whole files.
package com.android.tools.idea.studiobot.prompts

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

class Prompt(val messages: List<Message>) {
  sealed class Chunk(val filesUsed: Collection<VirtualFile>)

  class TextChunk(val text: String, filesUsed: Collection<VirtualFile>) : Chunk(filesUsed)

  class BlobChunk(val data: ByteArray, val mimeType: MimeType, filesUsed: Collection<VirtualFile>) : Chunk(filesUsed)

  sealed class Message(val chunks: List<Chunk>)

  class SystemMessage(chunks: List<Chunk>) : Message(chunks)

  class UserMessage(chunks: List<Chunk>) : Message(chunks)

  class ModelMessage(chunks: List<Chunk>) : Message(chunks)

  /** Files given as context; each file's text is a chunk that used it. */
  class ContextMessage(val files: List<ContextFile>) :
    Message(files.map { TextChunk("File ${it.virtualFile.path}:\n${it.content}", listOf(it.virtualFile)) })

  class ContextFile(
    val virtualFile: VirtualFile,
    val content: String,
    val attachedByUser: Boolean = false,
    val selection: TextRange? = null,
  )
}
