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
import co.galnoren.terminal.core.di.getPlatform
import co.galnoren.terminal.core.util.XLogger
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.plugin
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

internal class InternalNetworkService(private val apiUrl: String) {

  internal var apiKey: String = ""

  internal var appInformation: AppInformation? = null

  private val client =
    appModule
      .apiClient {
        install(ContentNegotiation) {
          json(
            Json {
              encodeDefaults = true
              isLenient = true
              allowSpecialFloatingPointValues = true
              allowStructuredMapKeys = true
              prettyPrint = false
              useArrayPolymorphism = false
              // Unknown server fields are skipped instead of failing decoding.
              ignoreUnknownKeys = true
              // With explicitNulls off, null properties are left out when encoding, and missing
              // nullable fields decode as null.
              explicitNulls = false
            }
          )
        }
        defaultRequest {
          // The relative paths in the companion resolve against apiUrl.
          url(apiUrl)
        }
      }
      .apply {
        // Headers are added at send time, so later changes to apiKey or appInformation apply to
        // every following request without rebuilding the client.
        plugin(HttpSend)
          .intercept { request ->
            try {
              // A blank key leaves the X-API-Key header off entirely.
              if (apiKey.isNotBlank()) {
                request.headers.append("X-API-Key", apiKey)
              }

              request.headers.append("version", BuildKonfig.VERSION)
              request.headers.append("platform", getPlatform().name)

              appInformation?.let {
                request.headers.append("app_ID", it.appId)
                request.headers.append("app_version", it.version)
              }

              execute(request)
            } catch (ex: Exception) {
              XLogger.error(ex)
              execute(request)
            }
          }
      }

  suspend fun transactions(terminalId: String, request: JsonElement): TransactionResponse {
    val response =
      client.post(TRANSACTIONS_PATH) {
        contentType(ContentType.Application.Json)
        setBody(RawTransactionsRequest(terminalId, request))
      }

    return response.body<TransactionResponse>()
  }

  suspend fun refund(terminalId: String, request: JsonElement): TransactionResponse {
    val response =
      client.post(REFUND_URL) {
        contentType(ContentType.Application.Json)
        setBody(RawTransactionsRequest(terminalId, request))
      }

    return response.body<TransactionResponse>()
  }

  suspend fun void(terminalId: String, request: JsonElement): TransactionResponse {
    val response =
      client.post(VOID_URL) {
        contentType(ContentType.Application.Json)
        setBody(RawTransactionsRequest(terminalId, request))
      }

    return response.body<TransactionResponse>()
  }

  suspend fun logs(request: LogsRequest): TransactionResponse {
    val response =
      client.post(LOGS_URL) {
        contentType(ContentType.Application.Json)
        setBody(request)
      }
    // Any status from 200 to 210 counts as success without reading the body. Other statuses decode
    // the body, and a body that fails to decode yields a default TransactionResponse.
    return if (response.status.value in 200..210) {
      TransactionResponse(status = successCodes.first())
    } else {
      try {
        response.body<TransactionResponse>()
      } catch (e: Exception) {
        XLogger.error(e)
        TransactionResponse()
      }
    }
  }

  suspend fun verify(request: VerifyRequest): TransactionResponse {
    val response =
      client.post(VERIFY_URL) {
        contentType(ContentType.Application.Json)
        setBody(TransactionsRequest(request.serialNumber, request))
      }

    val jsonResponse = response.body<TransactionResponse>()

    // A 401 is reported as status "UNAUTHORIZED" but keeps the server's apiMessage.
    return if (response.status.value == 401) {
      TransactionResponse(status = "UNAUTHORIZED", apiMessage = jsonResponse.apiMessage)
    } else {
      jsonResponse
    }
  }

  suspend fun simulation(
    terminalId: String,
    orderID: String?,
    amount: Double,
    paymentMethod: String,
    currency: String,
  ): SimulationResponse {
    val response =
      client.post(SIMULATION_URL) {
        contentType(ContentType.Application.Json)
        setBody(
          SimulationRequest(
            orderID = orderID,
            serialNumber = terminalId,
            paymentMethod = paymentMethod,
            transactionAmount = amount,
            currency = currency,
          )
        )
      }
    return when (response.status.value) {
      in 200..299 -> {
        response.body<SimulationResponse>()
      }
      else -> {
        // A non-2xx status maps to the ErrorCode whose responseCode equals it. For example, a 404
        // picks the entry with responseCode 404, and UNKNOWN_ERROR is used when no entry matches.
        SimulationResponse(
          errorCode =
            ErrorCode.entries.firstOrNull { it.responseCode == response.status.value }
              ?: ErrorCode.UNKNOWN_ERROR
        )
      }
    }
  }

  suspend fun commands(terminalIds: List<String>): Result<List<Command>> {
    val response =
      client.get(COMMANDS_URL + "?${terminalIds.joinToString("&") { "terminal_ids=$it" }}") {
        contentType(ContentType.Application.Json)
      }
    return when (response.status.value) {
      in 200..299 -> {
        // A null body is passed through as a successful null list.
        val commands = response.body<List<Command>?>()
        Result.Success(commands)
      }
      else -> {
        Result.Error(error = null, data = response.body<ErrorData?>())
      }
    }
  }

  suspend fun health(): Result<Unit> {
    val response = client.get(HEALTH) { contentType(ContentType.Application.Json) }

    return when (response.status.value) {
      in 200..299 -> {
        Result.Success(Unit)
      }
      else -> {
        Result.Error(error = null)
      }
    }
  }

  suspend fun commandCallback(terminalId: String, request: JsonElement): TransactionResponse {
    val response =
      client.post(BRI_CALLBACKS_URL) {
        contentType(ContentType.Application.Json)
        setBody(RawTransactionsRequest(terminalId, request))
      }
    return if (response.status.value in 200..210) {
      TransactionResponse(status = successCodes.first())
    } else {
      try {
        response.body<TransactionResponse>()
      } catch (e: Exception) {
        XLogger.error(e)
        TransactionResponse()
      }
    }
  }

  /**
   * This reports the version from the argument, not from the appInformation property.
   */
  internal suspend fun checkVersion(appInformation: AppInformation): LatestVersion =
    client
      .post(VERSION_CHECK_URL) {
        contentType(ContentType.Application.Json)
        setBody(
          CheckVersionRequest(version = appInformation.version, platform = getPlatform().name)
        )
      }
      .body()

  companion object {
    private const val TRANSACTIONS_PATH = "transactions"
    private const val REFUND_URL = "transactions/refund"
    private const val VOID_URL = "transactions/void"
    private const val LOGS_URL = "logs"
    private const val VERIFY_URL = "transactions/verify"
    private const val COMMANDS_URL = "commands"
    private const val BRI_CALLBACKS_URL = "callbacks"
    private const val SIMULATION_URL = "simulation"
    private const val HEALTH = "healthcheck/liveness"
    private const val COMMANDS_CANCEL_VOID_URL = "commands/cancel-void"
    private const val VERSION_CHECK_URL = "versions/check"

    // Order matters: first() gives "SUCCESS", which logs and commandCallback report for any
    // 200..210 reply.
    internal val successCodes = listOf("SUCCESS", "DUPLICATED_ERROR", "NOT_FOUND")
  }
}
