/*
 * Tests the data a project-view selection gives to actions on the backend. actionData registers
 * BackendProjectViewDataProvider for a session and builds a data context from the session and the
 * selected paths, as a client would send them. The tests then read platform data keys from that
 * context. The project's folder holds src/A.kt and an empty src/pkg, so selections of a file, a
 * folder, nothing, a missing path or the project root can be compared with the expected virtual
 * files, PSI, module and providers.
 */
package com.jetbrains.rdserver.projectView

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.UnloadedModuleDescription
import com.intellij.openapi.roots.ui.configuration.actions.ModuleDeleteProvider
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFileSystemItem
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.actions.BackendActionDataProvider
import com.jetbrains.rdserver.actions.BackendDataKeys
import com.jetbrains.rdserver.projectView.providers.BackendProjectViewDataProvider
import com.jetbrains.rdserver.projectView.providers.BackendProjectViewDeleteElementProvider
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path

class BackendProjectViewDataProviderTest {
  private val host = TestHost()
  private val project = host.openProject()
  /**
   * The selection paths below are relative to this base path.
   */
  private val folder = Path.of(project.basePath!!)

  init {
    // createDirectories also makes src, which A.kt below needs and which becomes A.kt's paste
    // target.
    Files.createDirectories(folder.resolve("src/pkg"))
    Files.writeString(folder.resolve("src/A.kt"), "class A")
  }

  @AfterEach
  fun close() = host.close()

  private fun actionData(session: ClientProjectSession?, vararg paths: String): DataContext {
    // The provider is registered only when there is a session, and is tied to it. With null no
    // provider runs, which the last selection in the empty-case test relies on.
    session?.let { BackendActionDataProvider.EP.registerExtension(BackendProjectViewDataProvider(), it) }
    val clientData = mapOf<DataKey<*>, Any?>(BackendDataKeys.PROJECT_SESSION to session,
                                             BackendDataKeys.PROJECT_VIEW_SELECTION to BackendProjectViewSelection(paths.toList()))
    return BackendActionDataProvider.createDataContext(clientData)
  }

  /**
   * Built straight from a path and compared by equality with what the data keys return.
   */
  private fun file(path: String) = VirtualFile(folder.resolve(path))

  @Test
  fun `a file and a folder give their files, PSI, paste target and providers`() {
    val data = actionData(host.connect(ClientType.CONTROLLER), "src/A.kt", "src/pkg")

    assertEquals(listOf(file("src/A.kt"), file("src/pkg")), data.getData(PlatformDataKeys.VIRTUAL_FILE_ARRAY)!!.toList())
    // With two items selected, VIRTUAL_FILE gives the first one.
    assertEquals(file("src/A.kt"), data.getData(CommonDataKeys.VIRTUAL_FILE))
    assertEquals(2, data.getData(PlatformCoreDataKeys.SELECTED_ITEMS)!!.size)
    // SELECTED_ITEM is null when more than one item is selected; a single selection gives one, as
    // the next test shows.
    assertNull(data.getData(PlatformCoreDataKeys.SELECTED_ITEM))
    assertEquals(2, data.getData(CommonDataKeys.NAVIGATABLE_ARRAY)!!.size)
    assertEquals(listOf(file("src/A.kt"), file("src/pkg")), data.getData(LangDataKeys.PSI_ELEMENT_ARRAY)!!.map { (it as PsiFileSystemItem).virtualFile })
    // The selected folder, not the file's parent, is the paste target.
    assertEquals(file("src/pkg"), (data.getData(LangDataKeys.PASTE_TARGET_PSI_ELEMENT) as PsiFileSystemItem).virtualFile)
    // The directories are A.kt's parent src and the folder src/pkg itself.
    assertEquals(listOf(file("src"), file("src/pkg")), data.getData(LangDataKeys.IDE_VIEW)!!.getDirectories().map { it.virtualFile })
    assertSame(ModuleManager.getInstance(project).modules.single(), data.getData(PlatformCoreDataKeys.MODULE))
    // MODULE_CONTEXT stays null for this selection; only the project root gives it, as the module
    // test shows.
    assertNull(data.getData(LangDataKeys.MODULE_CONTEXT))
    assertNotNull(data.getData(PlatformDataKeys.COPY_PROVIDER))
    assertNotNull(data.getData(PlatformDataKeys.CUT_PROVIDER))
    assertNotNull(data.getData(PlatformDataKeys.PASTE_PROVIDER))

    val delete = data.getData(PlatformDataKeys.DELETE_ELEMENT_PROVIDER)
    assertSame(BackendProjectViewDeleteElementProvider, delete)
    // Deleting through the provider removes both selected items from disk.
    delete!!.deleteElement(data)
    assertFalse(Files.exists(folder.resolve("src/A.kt")) || Files.exists(folder.resolve("src/pkg")))
  }

  @Test
  fun `a single file pastes into its folder`() {
    val data = actionData(host.connect(ClientType.CONTROLLER), "src/A.kt")
    // A lone file's paste target is its parent folder, src.
    assertEquals(file("src"), (data.getData(LangDataKeys.PASTE_TARGET_PSI_ELEMENT) as PsiFileSystemItem).virtualFile)
    assertNotNull(data.getData(PlatformCoreDataKeys.SELECTED_ITEM))
  }

  @Test
  fun `a client without write access gets no copy, cut, paste or delete provider`() {
    // The guest still gets the file data but, as the loop checks, none of the four providers.
    val data = actionData(host.connect(ClientType.GUEST), "src/A.kt")
    assertEquals(file("src/A.kt"), data.getData(CommonDataKeys.VIRTUAL_FILE))
    for (key in listOf(PlatformDataKeys.COPY_PROVIDER, PlatformDataKeys.CUT_PROVIDER, PlatformDataKeys.PASTE_PROVIDER, PlatformDataKeys.DELETE_ELEMENT_PROVIDER)) {
      assertNull(data.getData(key), key.name)
    }
  }

  @Test
  fun `no selection or no session gives nothing`() {
    val session = host.connect(ClientType.CONTROLLER)
    // Three contexts are checked: an empty selection, a path that does not exist, and a selection
    // without a session.
    for (data in listOf(actionData(session), actionData(session, "missing.kt"), actionData(null, "src/A.kt"))) {
      for (key in listOf(PlatformCoreDataKeys.SELECTED_ITEMS, PlatformDataKeys.VIRTUAL_FILE_ARRAY, LangDataKeys.PSI_ELEMENT, LangDataKeys.PASTE_TARGET_PSI_ELEMENT, PlatformCoreDataKeys.MODULE)) {
        assertNull(data.getData(key), key.name)
      }
    }
  }

  @Test
  fun `a module or an unloaded module's content root gets the module delete provider`() {
    // Adds an unloaded module whose content root is src/pkg.
    ModuleManager.getInstance(project).unloadedModuleDescriptions += UnloadedModuleDescription("old", listOf(file("src/pkg")))
    val session = host.connect(ClientType.CONTROLLER)
    val module = ModuleManager.getInstance(project).modules.single()

    // The empty path names the project folder itself, which gives the loaded module as context.
    val data = actionData(session, "")
    assertSame(module, data.getData(LangDataKeys.MODULE_CONTEXT))
    assertEquals(listOf(module), data.getData(LangDataKeys.MODULE_CONTEXT_ARRAY)!!.toList())
    assertSame(ModuleDeleteProvider.getInstance(), data.getData(PlatformDataKeys.DELETE_ELEMENT_PROVIDER))
    // src/pkg is the unloaded module's content root, so it gets the module delete provider too,
    // instead of the project view's.
    assertSame(ModuleDeleteProvider.getInstance(), actionData(session, "src/pkg").getData(PlatformDataKeys.DELETE_ELEMENT_PROVIDER))
  }
}
