// Stand-in for com.swordfish.libretrodroid.GLRetroViewData: what GLRetroView is started with (the
// game file, the system folder for BIOS files, the core options).
package com.swordfish.libretrodroid

import android.content.Context

class GLRetroViewData(context: Context) {
    var coreFilePath: String? = null
    var gameFilePath: String? = null
    var systemDirectory: String = context.filesDir.absolutePath
    var savesDirectory: String = context.filesDir.absolutePath
    var variables: Array<Variable> = arrayOf()
}
