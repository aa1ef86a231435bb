/*
 * Models an outcome as either Ok with a value or Failure with a message and an httpCode defaulting
 * to 0.
 */
package ae.mimeren.ivi.data.licence

sealed interface ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>
    data class Failure(val message: String, val httpCode: Int = 0) : ApiResult<Nothing>
}
