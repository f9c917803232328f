/*
 * Describes each terminal request as a map of JSON values keyed by the constants in NTTAction's
 * companion. Every subclass fills that map in its superclass call, and the overridden getters read
 * the same keys back to recover the amount, order ID, payment method and transaction type. Keys
 * that a subclass leaves out make the getters fall back to defaults or null. Two top-level helpers
 * turn times into text, one for a given date-time and one for order IDs taken from the current UTC
 * time.
 */
package co.galnoren.terminal.ntt.data

import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.TerminalAction
import co.galnoren.terminal.core.util.toJsonPrimitive
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.format.byUnicodePattern
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

/**
 * The private constructor, together with the nested subclasses, means only the cases declared here
 * can build an NTTAction.
 */
sealed class NTTAction private constructor(
  data: Map<String, JsonElement> = mapOf(),
) : Action(data) {
  /**
   * Parses the element's JSON text, so a stored number such as 12.5 gives 12.5, while a missing
   * key or text that does not parse gives 0.0.
   */
  override fun getTransactionAmount(data: Map<String, JsonElement>): Double {
    return data[AMOUNT]?.toString()?.toDoubleOrNull() ?: 0.0
  }

  override fun getTransactionOrderID(data: Map<String, JsonElement>): String? {
    return data[POS_REF_NO]?.jsonPrimitive?.contentOrNull
  }

  /**
   * Reads the raw trade type, which falls back to CARD's value, and maps it through
   * NTTPaymentMethod to the string form of the common payment method.
   */
  override fun getPaymentMethod(data: Map<String, JsonElement>): String {
    val paymentMethod = getServicePaymentMethod(data)
    return NTTPaymentMethod.toEnum(paymentMethod)?.toPaymentMethod().toString()
  }

  /**
   * An absent or JSON-null trade type falls back to CARD's value, so a Sale built with a null
   * tradeType still reports card.
   */
  override fun getServicePaymentMethod(data: Map<String, JsonElement>): String {
    return data[TRADE_TYPE]?.jsonPrimitive?.contentOrNull ?: NTTPaymentMethod.CARD.value
  }

  /**
   * Compares the stored transaction type with each NTTTransactionType value; an absent key or an
   * unmatched value returns null.
   */
  override fun getTerminalAction(data: Map<String, JsonElement>): TerminalAction? {
    val actionName = data[TRANSACTION_TYPE]?.jsonPrimitive?.contentOrNull ?: return null
    return NTTTransactionType.entries.firstOrNull { it.value == actionName }
  }

  /**
   * These keys are shared by the builders below and the getters above, so renaming one changes
   * both the payload that is sent and what is read back.
   */
  companion object {
    const val AMOUNT = "amount"
    const val TRANSACTION_TYPE = "transaction_type"
    const val POS_REF_NO = "pos_ref_no"
    const val TRADE_TYPE = "trade_type"
    const val INVOICE_NO = "invoice_no"
    const val SERVICE_TYPE = "service_type"
  }

  /**
   * Sends the PRECOMP transaction type together with the amount, order ID and invoice number; the
   * trade type defaults to CARD.
   */
  data class SaleCompletion(
    val orderID: String,
    val amount: Double,
    val invoiceNo: String,
    val tradeType: NTTPaymentMethod = NTTPaymentMethod.CARD,
  ) : NTTAction(
    listOfNotNull(
      AMOUNT to JsonPrimitive(amount),
      TRANSACTION_TYPE to JsonPrimitive(NTTTransactionType.PRECOMP.value),
      POS_REF_NO to JsonPrimitive(orderID),
      INVOICE_NO to JsonPrimitive(invoiceNo),
      tradeType.value.toJsonPrimitive(TRADE_TYPE),
    ).toMap(),
  )

  data class PreAuthorization(
    val orderID: String,
    val tradeType: NTTPaymentMethod,
    val amount: Double,
  ) : NTTAction(
    data = listOfNotNull(
      AMOUNT to JsonPrimitive(amount),
      TRANSACTION_TYPE to JsonPrimitive(NTTTransactionType.PREAUTH.value),
      POS_REF_NO to JsonPrimitive(orderID),
      tradeType.value.toJsonPrimitive(TRADE_TYPE),
    ).toMap(),
  ) {
    companion object {
      /**
       * Rebuilds a pre-authorization from a payment's map. A missing order ID becomes an empty
       * string, a missing or non-numeric amount becomes 0.0, and an unknown trade type becomes
       * CARD. The payment's service type is not carried over.
       */
      fun fromPayment(payment: Payment): PreAuthorization {
        val orderID = payment.data[POS_REF_NO]?.jsonPrimitive?.content ?: ""
        val amount = payment.data[AMOUNT]?.jsonPrimitive?.doubleOrNull ?: 0.0
        val tradeType = payment.data[TRADE_TYPE]?.jsonPrimitive?.contentOrNull ?: ""
        return PreAuthorization(orderID, NTTPaymentMethod.toEnum(tradeType) ?: NTTPaymentMethod.CARD, amount)
      }
    }
  }

  /**
   * The invoice number is added only when it is given, because the null case yields no pair for
   * listOfNotNull to keep.
   */
  data class CheckStatus(
    val orderID: String,
    val invoiceNo: String?,
    val tradeType: NTTPaymentMethod = NTTPaymentMethod.CARD,
  ) : NTTAction(
    listOfNotNull(
      POS_REF_NO to JsonPrimitive(orderID),
      TRANSACTION_TYPE to JsonPrimitive(NTTTransactionType.QUERY.value),
      invoiceNo?.let { INVOICE_NO to JsonPrimitive(it) },
      tradeType.value.toJsonPrimitive(TRADE_TYPE),
    ).toMap(),
  )

  /**
   * The trade type and service type keys appear only when their values are non-null, and the
   * service type is sent by its enum name.
   */
  sealed class Payment(
    orderID: String,
    amount: Double,
    tradeType: NTTPaymentMethod?,
    serviceType: ServiceType?,
  ) : NTTAction(
    listOfNotNull(
      AMOUNT to JsonPrimitive(amount),
      TRANSACTION_TYPE to JsonPrimitive("SALE"),
      POS_REF_NO to JsonPrimitive(orderID),
      tradeType?.let { it.value.toJsonPrimitive(TRADE_TYPE) },
      serviceType?.let { it.name.toJsonPrimitive(SERVICE_TYPE) },
    ).toMap(),
  )

  data class Sale(
    val orderID: String,
    val amount: Double,
    val tradeType: NTTPaymentMethod? = null,
    val serviceType: ServiceType?,
  ) : Payment(orderID, amount, tradeType, serviceType)

  /**
   * The trade type has no default here and must always be supplied.
   */
  data class Void(
    val orderID: String?,
    val invoiceNo: String,
    val tradeType: NTTPaymentMethod,
  ) : NTTAction(
    listOfNotNull(
      POS_REF_NO to JsonPrimitive(orderID),
      TRANSACTION_TYPE to JsonPrimitive(NTTTransactionType.VOID.value),
      INVOICE_NO to JsonPrimitive(invoiceNo),
      TRADE_TYPE to JsonPrimitive(tradeType.value),
    ).toMap(),
  )

  /**
   * Sent as a SALE transaction whose trade type is always MULTIIPP; no other trade type can be
   * passed in.
   */
  data class Installment(
    val orderID: String,
    val amount: Double,
  ) : NTTAction(
    listOfNotNull(
      AMOUNT to JsonPrimitive(amount),
      TRANSACTION_TYPE to JsonPrimitive(NTTTransactionType.SALE.value),
      POS_REF_NO to JsonPrimitive(orderID),
      NTTPaymentMethod.MULTIIPP.value.toJsonPrimitive(TRADE_TYPE),
    ).toMap(),
  )
}

/**
 * Formats with a 24-hour clock into a 19-character string; the input is used as given, with no
 * time zone shift.
 */
@OptIn(ExperimentalTime::class)
fun formatDateTime(dateTime: LocalDateTime): String {
    val formatter = LocalDateTime.Format {
        byUnicodePattern("yyyy-MM-dd HH:mm:ss")
    }
    return dateTime.format(formatter)
}

/**
 * Builds a 12-digit ID from the current UTC time at second precision, so calls made within the
 * same second return the same ID.
 */
@OptIn(ExperimentalTime::class)
fun createOrderID() : String {
    val formatter = LocalDateTime.Format {
        byUnicodePattern("yyMMddHHmmss")
    }
    val orderId = formatter.format(Clock.System.now().toLocalDateTime(TimeZone.UTC))
    return orderId
}
