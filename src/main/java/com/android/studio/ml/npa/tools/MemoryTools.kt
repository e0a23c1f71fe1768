/*
 * Keeps agent notes as a JSON list in one file, reading the whole list and rewriting it with a
 * timestamped note appended on each call.
 */
package com.android.studio.ml.npa.tools

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

@Serializable
data class MemoryNote(val category: String, val note: String, val author: String, val timeMillis: Long)

class MemoryTools(private val memoryFile: Path) {
  private val json = Json { prettyPrint = true }

  private val serializer = ListSerializer(MemoryNote.serializer())

  /** With [dedupe], [note] replaces the notes that [author] made before in [category]. */
  fun noteDown(category: String, note: String, dedupe: Boolean, author: String) {
    val notes = if (Files.exists(memoryFile)) json.decodeFromString(serializer, Files.readString(memoryFile)) else emptyList()
    // Without dedupe every note is kept; with it, only that author's notes in that category drop,
    // so a new "build" note by "planner" replaces planner's earlier "build" notes but no one
    // else's.
    val kept = notes.filter { !dedupe || it.category != category || it.author != author }
    // Creates the parent folder first, so the first note in a fresh project can be written.
    Files.createDirectories(memoryFile.parent)
    Files.writeString(memoryFile, json.encodeToString(serializer, kept + MemoryNote(category, note, author, System.currentTimeMillis())))
  }
}
