package com.meltevik.sweetokhttpcache.error

/**
 * An exception thrown to indicate an error as a result of performing an operation.
 *
 */
class CallException(
  message: String?,
  cause: Throwable?,
  val code: Int
) : Exception(message, cause) {

  /**
   * Every constructor without a code argument sets code to 0.
   */
  constructor(message: String, cause: Throwable) : this(message, cause, 0)

  @JvmOverloads constructor(message: String, code: Int = 0) : this(message, null, code)

  @JvmOverloads constructor(cause: Throwable, code: Int = 0) : this(null, cause, code)

  /**
   * The no-argument form leaves both message and cause null.
   */
  @JvmOverloads constructor(code: Int = 0) : this(null, null, code)
}
