/*
 * Writes debug messages at FINE level to the "fenletra" logger.
 */
package com.fenletra.common.utils

import java.util.logging.Logger

object LogUtils {
    private val logger = Logger.getLogger("fenletra")

    //调试日志
    fun d(msg: String) {
        logger.fine(msg)
    }
}
