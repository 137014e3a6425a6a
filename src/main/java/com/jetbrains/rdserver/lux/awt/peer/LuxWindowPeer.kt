@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.awt.peer

import java.awt.peer.WindowPeer

/** The peer of a window drawn on a client (its toolkit makes it); it refreshes the cursor with [updateCursorImmediately]. */
interface LuxWindowPeer : WindowPeer
