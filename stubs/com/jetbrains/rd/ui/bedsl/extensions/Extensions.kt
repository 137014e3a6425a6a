// Stand-in for the shared library's walks over client control models.
package com.jetbrains.rd.ui.bedsl.extensions

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.platform.util.TreeTraverse

/** This control and every control under it, depth first (a tree grid's lines, not its fake root). */
fun BeControl.descendants(): Sequence<BeControl> = sequenceOf(this) + TreeTraverse.descendantsDfs(this) { control ->
  when (control) {
    is BeGrid -> control.items.asSequence()
    is BeTreeGrid -> control.fakeRoot.children.asSequence()
    is BeTreeGridLine -> control.children.asSequence()
    else -> emptySequence()
  }
}

fun <T : BeControl> BeControl.descendantsOfType(type: Class<T>): Sequence<T> = descendants().filterIsInstance(type)
