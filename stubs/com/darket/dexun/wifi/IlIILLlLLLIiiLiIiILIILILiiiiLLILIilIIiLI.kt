// Stand-in for the string-hiding tool's runtime, which is not part of this project: it decodes nothing.
package com.darket.dexun.wifi

object IlIILLlLLLIiiLiIiILIILILiiiiLLILIilIIiLI {
    // Hands back the given bytes as text; the key is unused.
    @JvmStatic
    fun iILIIilIILiLilLILiiiIllLLLIiIIiLIIILIlli(data: ByteArray, key: ByteArray): String = String(data)
}
