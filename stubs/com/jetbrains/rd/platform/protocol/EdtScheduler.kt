// Stand-in for the shared library's scheduler of protocol work on the EDT (Swing's event thread).
package com.jetbrains.rd.platform.protocol

import java.awt.EventQueue
import java.util.concurrent.Executor

object EdtScheduler : Executor {
  override fun execute(command: Runnable) = EventQueue.invokeLater(command)
}
