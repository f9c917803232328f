package co.galnoren.terminal.core.data

/**
 * Outcome of an SDK call. [data] may be set on an error too (for example the request fields of a
 * cancelled action), and [error] is null on every state but [Error].
 */
sealed class Result<out T> {
    open val data: T? = null
    open val error: ErrorData? = null

    class Success<out T>(override val data: T?) : Result<T>()

    class Error<out T>(
        override val data: T? = null,
        override val error: ErrorData? = null,
    ) : Result<T>()

    class Loading<out T> : Result<T>()

    class Idle<out T> : Result<T>()

    /**
     * Maps the data, keeping the state and the error. It runs even when data is null.
     */
    fun <R> map(transform: (T?) -> R?): Result<R> {
        return when (this) {
            is Success -> Success(transform(data))
            is Error -> Error(transform(data), error)
            is Loading -> Loading()
            is Idle -> Idle()
        }
    }
}
