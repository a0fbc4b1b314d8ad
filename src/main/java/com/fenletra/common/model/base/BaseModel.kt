package com.fenletra.common.model.base

/**
 * Result of a repository call: code 0 with data on success, the failure's code and message
 * otherwise.
 */
data class BaseModel<out T>(val code: Int, val msg: String?, val data: T?) {
    companion object {
        fun <T> onSuccess(data: T): BaseModel<T> = BaseModel(0, null, data)

        fun onFail(code: Int, msg: String?): BaseModel<Nothing> = BaseModel(code, msg, null)
    }
}
