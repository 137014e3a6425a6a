// Stand-in for the protocol's models of client windows: the client's input events (AWT event ids), window references, local controls.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl

abstract class LxEvent(val id: Int)

class LxKeyEvent(id: Int, val keyCode: Int, val keyChar: Char, val modifiers: Int = 0) : LxEvent(id)

open class LxMouseEventBase(id: Int, val x: Int, val y: Int, val modifiers: Int = 0, val button: Int = 0, val clickCount: Int = 0) : LxEvent(id)

class LxInputMethodEvent(id: Int, val text: String, val committedCharacterCount: Int, val selectPreviousCharacter: Boolean = false) : LxEvent(id)

class LxWindowEvent(id: Int, val opposite: LxWindowRef? = null) : LxEvent(id)

abstract class LxWindowRef

class LxIdeFrameRef : LxWindowRef()

class LxNonLuxWindowRef : LxWindowRef()

class LxLuxWindowRef(val id: Int) : LxWindowRef()

class LxPopupWindowRef(val id: Int) : LxWindowRef()

class LxLocalBeControl(val control: BeControl)
