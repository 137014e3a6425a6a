// Stand-in for the host IDE's data providers of actions: the IDE view (where new items go) and the copy, cut, paste and delete providers.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.psi.PsiDirectory

interface IdeView {
  fun getDirectories(): Array<PsiDirectory>

  fun getOrChooseDirectory(): PsiDirectory?
}

interface CopyProvider

interface CutProvider

interface PasteProvider

interface DeleteProvider {
  fun deleteElement(dataContext: DataContext)
}
