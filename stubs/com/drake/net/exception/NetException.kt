// Stand-in for the HTTP library's exceptions (com.drake.net.exception).
package com.drake.net.exception

import java.io.IOException
import okhttp3.Request
import okhttp3.Response

open class NetException(val request: Request, message: String? = null, cause: Throwable? = null) : IOException(message, cause)

class ConvertException(val response: Response, message: String? = null, cause: Throwable? = null) :
    NetException(response.request, message, cause)

/** The service answered, but not with success; tag carries its code. */
class ResponseException(val response: Response, message: String? = null, val tag: Any? = null) :
    NetException(response.request, message)
