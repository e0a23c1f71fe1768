/*
 * Keeps permission choices by name in a project service: Permissions owns one PermissionSettings,
 * which reads any name never set as ASK. Only APPROVED counts as approved; ASK, DENIED and null do
 * not.
 */
package com.google.studiobot.agentsdk.permissions

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

object SharedPermissions {
  const val WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION = "write_executable_project_file"
  const val READ_PROJECT_FILE_PERMISSION = "read_project_file"
}

enum class SimplePermissionState {
  APPROVED, ASK, DENIED;

  companion object {
    /**
     * Takes a nullable state, so a caller without a stored value gets false.
     */
    fun isApproved(state: SimplePermissionState?): Boolean = state == APPROVED
  }
}

/** The user's permission choices; one never set is asked for. */
class PermissionSettings {
  /**
   * A ConcurrentHashMap, so reads and writes may come from different threads. A later set replaces
   * the earlier state.
   */
  private val states = ConcurrentHashMap<String, SimplePermissionState>()

  fun getPermissionState(permission: String): SimplePermissionState = states[permission] ?: SimplePermissionState.ASK

  fun setPermissionState(permission: String, state: SimplePermissionState) {
    states[permission] = state
  }
}

@Service(Service.Level.PROJECT)
class Permissions {
  val settings = PermissionSettings()

  companion object {
    fun getInstance(project: Project): Permissions = project.service()
  }
}
