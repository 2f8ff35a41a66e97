// Stand-in for the generated icon model (com.jetbrains.rd.ide.model): an icon sent to the client as a PNG image.
package com.jetbrains.rd.ide.model

class IconModel(val width: Int, val height: Int, val png: ByteArray)
