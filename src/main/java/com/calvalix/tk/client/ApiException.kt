package com.calvalix.tk.client

/**
 * 服务端返回的业务错误异常。
 *
 * @param code 业务错误码
 * @param httpStatus HTTP 状态码
 * @param message 错误描述
 */
class ApiException(
    val code: Int,
    val httpStatus: Int,
    override val message: String
) : Exception(message)
