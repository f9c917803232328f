package co.galnoren.terminal.core.service

import co.galnoren.terminal.core.AppInformation
import co.galnoren.terminal.core.BuildKonfig
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.request.CheckVersionRequest
import co.galnoren.terminal.core.data.request.LogsRequest
import co.galnoren.terminal.core.data.request.RawTransactionsRequest
import co.galnoren.terminal.core.data.request.SimulationRequest
import co.galnoren.terminal.core.data.request.TransactionsRequest
import co.galnoren.terminal.core.data.request.VerifyRequest
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.data.response.LatestVersion
import co.galnoren.terminal.core.data.response.SimulationResponse
import co.galnoren.terminal.core.data.response.TransactionResponse
import co.galnoren.terminal.core.di.appModule
import co.galnoren.terminal.core.di.platform
import co.galnoren.terminal.core.util.XLogger
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.plugin
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** Internal service that interacts directly with the network APIs */
internal class InternalNetworkService(private val apiUrl: String) {
  internal var apiKey = ""
  internal var appInformation: AppInformation? = null

  /** Shared Ktor client instance with JSON serialization support */
  private val client: HttpClient = appModule.apiClient {
    install(ContentNegotiation) {
      json(
        Json {
          // Properties still at their default values are written into request bodies.
          encodeDefaults = true
          isLenient = true
          allowSpecialFloatingPointValues = true
          allowStructuredMapKeys = true
          prettyPrint = false
          useArrayPolymorphism = false
          // Response fields with no matching property are dropped instead of failing decoding.
          ignoreUnknownKeys = true
          // Null properties are left out of request bodies, and missing nullable fields decode as
          // null.
          explicitNulls = false
        }
      )
    }
    // Relative paths such as "transactions" are resolved against apiUrl.
    defaultRequest { url(apiUrl) }
  }

  init {
    // Runs on every send, so changes to apiKey or appInformation apply to later requests without
    // rebuilding the client.
    client.plugin(HttpSend).intercept { request ->
      try {
        // A blank key sends no X-API-Key header at all.
        if (apiKey.isNotBlank()) {
          request.headers.append("X-API-Key", apiKey)
        }
        request.headers.append("version", BuildKonfig.VERSION)
        request.headers.append("platform", platform.name)

        appInformation?.let {
          request.headers.append("app_ID", it.appId)
          request.headers.append("app_version", it.version)
        }

        execute(request)
      } catch (e: Exception) {
        XLogger.error(e)
        // An exception from anything above, including the first execute call, is logged and the
        // request is sent once more. A second failure is not caught here.
        execute(request)
      }
    }
  }

  /**
   * Creates a new payment terminal transaction with the specified terminal ID and request data.
   */
  suspend fun transactions(terminalId: String, request: JsonElement): TransactionResponse {
    return client
      .post(TRANSACTIONS_PATH) {
        contentType(ContentType.Application.Json)
        setBody(RawTransactionsRequest(terminalId, request))
      }
      .body()
  }

  /**
   * Processes a refund transaction for the specified terminal ID and request data.
   */
  suspend fun refund(terminalId: String, request: JsonElement): TransactionResponse {
    return client
      .post(REFUND_URL) {
        contentType(ContentType.Application.Json)
        setBody(RawTransactionsRequest(terminalId, request))
      }
      .body()
  }

  /** Voids an existing transaction for the specified terminal ID and request data. */
  suspend fun void(terminalId: String, request: JsonElement): TransactionResponse {
    return client
      .post(VOID_URL) {
        contentType(ContentType.Application.Json)
        setBody(RawTransactionsRequest(terminalId, request))
      }
      .body()
  }

  /**
   * Sends logs to the backend. Returns a [TransactionResponse]
   * indicating the result of the log submission.
   *
   * @param request The logs request object to post.
   * @return [TransactionResponse] containing the result of the log submission.
   */
  suspend fun logs(request: LogsRequest): TransactionResponse {
    val httpResponse: HttpResponse =
      client.post(LOGS_URL) {
        contentType(ContentType.Application.Json)
        setBody(request)
      }

    // Handle success codes first
    if (httpResponse.status.value in 200..210) {
      return TransactionResponse(
        successCodes.first(), // "SUCCESS"
      )
    }

    // Otherwise parse the body, falling back to an empty response if that fails
    return try {
      httpResponse.body()
    } catch (e: Exception) {
      XLogger.error(e)
      TransactionResponse()
    }
  }

  /**
   * Verifies a transaction using the specified request.
   *
   * @param request The verify request object.
   * @return [TransactionResponse] containing the verification result.
   */
  suspend fun verify(request: VerifyRequest): TransactionResponse {
    val httpResponse: HttpResponse =
      client.post(VERIFY_URL) {
        contentType(ContentType.Application.Json)
        setBody(
          TransactionsRequest(request.serialNumber, request)
        )
      }

    // The body is decoded before the status check so a 401 can still carry apiMessage. A 401 body
    // that does not decode throws instead.
    val body = httpResponse.body<TransactionResponse>()
    return if (httpResponse.status.value == 401) {
      TransactionResponse(
        "UNAUTHORIZED",
        apiMessage = body.apiMessage,
      )
    } else {
      body
    }
  }

  /** Simulates a payment for the specified terminal ID. */
  suspend fun simulation(
    terminalId: String,
    orderID: String?,
    amount: Double,
    paymentMethod: String,
    currency: String,
  ): SimulationResponse {
    val httpResponse: HttpResponse =
      client.post(SIMULATION_URL) {
        contentType(ContentType.Application.Json)
        setBody(
          SimulationRequest(orderID, terminalId, paymentMethod, amount, currency)
        )
      }
    // handle success code
    if(httpResponse.status.value in 200..299) {
      return httpResponse.body<SimulationResponse>()
    }
    // Map HTTP status code to our ErrorCode enum
    val errorCode = ErrorCode.entries.firstOrNull {
      it.responseCode == httpResponse.status.value
    } ?: ErrorCode.UNKNOWN_ERROR
    return SimulationResponse(
      errorCode = errorCode
    )
  }

  /**
   * Get the commands for the specified terminal IDs.
   *
   * @param terminalIds The terminal IDs to filter commands by.
   */
  suspend fun commands(terminalIds: List<String>): Result<List<Command>> {
    // Each id becomes a repeated query parameter. For example, ["a", "b"] gives
    // "commands?terminal_ids=a&terminal_ids=b", and an empty list gives "commands?".
    val urlString = COMMANDS_URL + "?" + terminalIds.joinToString("&") { "terminal_ids=$it" }
    val httpResponse: HttpResponse =
      client.get(urlString) { contentType(ContentType.Application.Json) }
    return if (httpResponse.status.value in 200..299) {
      // A 2xx body may decode to null, and that null is passed into Success as is.
      val response: List<Command>? = httpResponse.body()
      Result.Success(response)
    } else {
      // The error body is decoded as nullable ErrorData, and no exception is attached.
      Result.Error(null, httpResponse.body<ErrorData?>())
    }
  }

  /** Calls the backend health check endpoint. */
  suspend fun health(): Result<Unit> {
    val httpResponse: HttpResponse =
      client.get(HEALTH) { contentType(ContentType.Application.Json) }
    return if (httpResponse.status.value in 200..299) {
      Result.Success(Unit)
    } else {
      // A failed health check carries neither an exception nor error data.
      Result.Error(null)
    }
  }

  /**
   * Send the callback for a command.
   *
   * @param terminalId The terminal identifier
   * @param request A [JsonElement] representation of the callback request payload
   * @return [TransactionResponse] containing the result.
   */
  suspend fun commandCallback(terminalId: String, request: JsonElement): TransactionResponse {
    val httpResponse: HttpResponse =
      client.post(CALLBACKS_URL) {
        contentType(ContentType.Application.Json)
        setBody(RawTransactionsRequest(terminalId, request))
      }
    // Handle success codes first
    if (httpResponse.status.value in 200..210) {
      return TransactionResponse(
        successCodes.first(), // "SUCCESS"
      )
    }

    // Otherwise parse the body, falling back to an empty response if that fails
    return try {
      httpResponse.body()
    } catch (e: Exception) {
      XLogger.error(e)
      TransactionResponse()
    }
  }

  internal suspend fun checkVersion(appInformation: AppInformation): LatestVersion {
    val httpResponse: HttpResponse =
      client.post(VERSION_CHECK_URL) {
        contentType(ContentType.Application.Json)
        // Uses the version from the argument, not the appInformation property, which this
        // parameter shadows.
        setBody(CheckVersionRequest(appInformation.version, platform.name))
      }
    return httpResponse.body()
  }

  companion object {
    /**
     * The first entry is returned as the code for a 2xx success in logs and commandCallback, so
     * reordering this list changes those results.
     */
    internal val successCodes = listOf("SUCCESS", "DUPLICATED_ERROR", "NOT_FOUND")
    private const val TRANSACTIONS_PATH = "transactions"
    private const val REFUND_URL = "transactions/refund"
    private const val VOID_URL = "transactions/void"
    private const val LOGS_URL = "logs"
    private const val VERIFY_URL = "transactions/verify"
    private const val COMMANDS_URL = "commands"
    private const val CALLBACKS_URL = "callbacks"
    private const val SIMULATION_URL = "simulation"
    private const val HEALTH = "healthcheck/liveness"
    private const val COMMANDS_CANCEL_VOID_URL = "commands/cancel-void"
    private const val VERSION_CHECK_URL = "versions/check"
  }
}
