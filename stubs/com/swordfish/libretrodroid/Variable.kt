// Stand-in for com.swordfish.libretrodroid.Variable: one core option (key and value).
package com.swordfish.libretrodroid

data class Variable(var key: String? = null, var value: String? = null, var description: String? = null)
