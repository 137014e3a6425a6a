// Stand-in for the host IDE's intention previews: what an intention shows before it runs.
package com.intellij.codeInsight.intention.impl.preview

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import java.util.concurrent.Callable

sealed class IntentionPreviewInfo {
  object EMPTY : IntentionPreviewInfo()

  data class Html(val content: String) : IntentionPreviewInfo()
}

@Suppress("unused")
class IntentionPreviewComputable(
  private val project: Project,
  private val action: IntentionAction,
  private val file: PsiFile,
  private val editor: Editor,
  private val offset: Int,
) : Callable<IntentionPreviewInfo> {
  /**
   * The offset is ignored and the preview runs on the given file; the platform class builds its
   * preview on a copy of the file instead.
   */
  override fun call(): IntentionPreviewInfo = action.generatePreview(project, editor, file)
}
