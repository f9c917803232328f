package co.galnoren.terminal.c2c.data

/**
 * Exception type returned by the API.
 *
 * @property httpCode The HTTP status code of the response.
 * @property error The parsed error details from the response body.
 */
class TerminalException(
    val httpCode: Int,
    val error: ApiError,
) : Exception("API Error $httpCode: [${error.errorCode}] ${error.message ?: ""}")
