package com.fenletra.common.utils

import java.security.MessageDigest

object MessageDigestUtils {
    /**
     * MD5 of the string's UTF-8 bytes, as 32 lower-case hex characters.
     */
    fun md5(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
