// Stand-in for the protocol's icon model: an icon sent to the client as its pixels.
package com.jetbrains.rd.ide.model

/** An icon of [width] x [height] pixels, ARGB, row by row. */
class IconModel(val width: Int, val height: Int, val pixels: IntArray)
