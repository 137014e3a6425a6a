// Stand-in for the host IDE's "run inspection" intention; the stand-in host has no inspection engine to run.
package com.intellij.codeInspection.actions

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

open class RunInspectionIntention(val shortName: String) : IntentionAction {
  override val text: String get() = "Run inspection '$shortName'"

  override fun invoke(project: Project, editor: Editor?, file: PsiFile?) = Unit
}
