// Stand-in for the IntelliJ Platform's virtual file system, over the real file system.
package com.intellij.openapi.vfs

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.util.UserDataHolderBase
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/** A file or folder on disk. Two instances for one path are equal. */
open class VirtualFile internal constructor(private val file: Path) : UserDataHolderBase() {
  val path: String get() = file.toString().replace('\\', '/')
  val name: String get() = file.fileName?.toString() ?: path
  val url: String get() = "file://$path"
  val nameWithoutExtension: String get() = name.substringBeforeLast('.')
  val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
  val isDirectory: Boolean get() = Files.isDirectory(file)
  /**
   * Checks the disk on every read, while IntelliJ keeps a file valid until a refresh of its file
   * system finds it gone.
   */
  val isValid: Boolean get() = Files.exists(file)
  val length: Long get() = if (isValid && !isDirectory) Files.size(file) else 0
  /**
   * Read live from disk, where IntelliJ gives the stamp its file system recorded at the last
   * refresh.
   */
  val timeStamp: Long get() = if (isValid) Files.getLastModifiedTime(file).toMillis() else 0
  val fileType: FileType get() = FileType(name)
  val parent: VirtualFile? get() = file.parent?.let(::VirtualFile)
  val children: Array<VirtualFile>
    get() = if (isDirectory) Files.list(file).use { s -> s.sorted().map(::VirtualFile).toList().toTypedArray() } else emptyArray()

  fun exists(): Boolean = isValid

  fun toNioPath(): Path = file

  fun findChild(name: String): VirtualFile? = file.resolve(name).takeIf(Files::exists)?.let(::VirtualFile)

  fun findFileByRelativePath(relativePath: String): VirtualFile? =
    file.resolve(relativePath.trimStart('/')).normalize().takeIf(Files::exists)?.let(::VirtualFile)

  fun contentsToByteArray(): ByteArray = Files.readAllBytes(file)

  val inputStream get() = Files.newInputStream(file)

  /**
   * Succeeds when the folder already exists, while IntelliJ's createChildDirectory throws an
   * IOException then.
   */
  fun createChildDirectory(requestor: Any?, name: String): VirtualFile = VirtualFile(Files.createDirectories(file.resolve(name)))

  fun findOrCreateChildData(requestor: Any?, name: String): VirtualFile = findChild(name) ?: VirtualFile(Files.createFile(file.resolve(name)))

  override fun equals(other: Any?) = other is VirtualFile && other.file == file

  override fun hashCode() = file.hashCode()

  override fun toString() = "file://$path"
}

/**
 * Always decodes UTF-8, where IntelliJ uses the file's own charset.
 */
fun VirtualFile.readText(): String = String(contentsToByteArray(), Charsets.UTF_8)

fun VirtualFile.writeBytes(bytes: ByteArray) { Files.write(toNioPath(), bytes) }

class LocalFileSystem private constructor() {
  fun findFileByPath(path: String): VirtualFile? = findFileByNioFile(Paths.get(path))

  fun findFileByNioFile(path: Path): VirtualFile? = path.toAbsolutePath().normalize().takeIf(Files::exists)?.let(::VirtualFile)

  companion object {
    private val instance = LocalFileSystem()

    @JvmStatic fun getInstance() = instance
  }
}

object VfsUtil {
  @JvmStatic fun findFile(path: Path, refreshIfNeeded: Boolean): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(path)

  @JvmStatic fun findFileByIoFile(file: java.io.File, refreshIfNeeded: Boolean): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(file.toPath())

  @JvmStatic fun loadText(file: VirtualFile): String = file.readText()

  @JvmStatic fun saveText(file: VirtualFile, text: String) = file.writeBytes(text.toByteArray())

  @JvmStatic fun getChildren(dir: VirtualFile, filter: (VirtualFile) -> Boolean): List<VirtualFile> = dir.children.filter(filter)

  @JvmStatic fun isAncestor(ancestor: VirtualFile, file: VirtualFile, strict: Boolean): Boolean =
    file.toNioPath().startsWith(ancestor.toNioPath()) && !(strict && ancestor == file)

  /** The path of [file] below [ancestor], with '/' separators, or null when it is not below it. */
  @JvmStatic fun getRelativePath(file: VirtualFile, ancestor: VirtualFile): String? =
    if (isAncestor(ancestor, file, false)) ancestor.toNioPath().relativize(file.toNioPath()).toString().replace('\\', '/') else null
}
