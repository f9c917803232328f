package co.galnoren.terminal.core.data

/**
 * Row of the Terminal table.
 */
data class Terminal(
    val tid: String,
    val actualTid: String,
    val ipAddress: String?,
)

/**
 * Row of the Transactions table. The payload columns hold encrypted JSON. [syncFlag]: 0 waits for
 * the cloud upload, 1 waits for the logs upload, 2 is done.
 */
data class Transactions(
    val id: String,
    val transactionId: String,
    val orderId: String?,
    val paymentRequestId: String?,
    val provider: String,
    val action: String,
    val request_payload: String,
    val response_payload: String,
    val tid: String,
    val status: String,
    val timestamp: Long,
    val syncFlag: Long?,
    val syncAt: String?,
) {
    /** Column name of [syncFlag]. */
    val sync_flag: Long?
        get() = syncFlag
}

/**
 * Row of the Service table: the encrypted body of a transaction's cloud upload. [syncFlag] 1 means
 * it was sent.
 */
data class Service(
    val transaction_id: String,
    val service_payload: String?,
    val service_type: String,
    val syncFlag: Long?,
    val syncAt: String?,
) {
    /** Column name of [syncFlag]. */
    val sync_flag: Long?
        get() = syncFlag
}
