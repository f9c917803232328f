package co.galnoren.terminal.atom.data

import co.galnoren.terminal.core.data.ErrorCode

enum class AtomErrorCode(val code: Int, val description: String) {
    // Invalid value
    INVALID_PARAMETERS(201, "Invalid parameter"),
    INTERRUPT_FLOW(202, "Transaction interrupted"),
    // No data response
    NO_DATA_RESPONSE(203, "No data returned"),
    // Null pointer exception
    NULL_POINTER_EXCEPTION(204, "Null pointer"),
    // Invalid data type
    INVALID_DATA_TYPE(205, "Invalid data type"),
    // Invalid tip
    INVALID_TIP(206, "Invalid tip amount"),
    // Invalid amount
    INVALID_AMOUNT(207, "Incorrect amount"),
    // Amount is under minimum limit
    UNDER_LIMIT_AMOUNT(208, "Amount below minimum limit"),
    // Transaction time out from EDC
    TRANSACTION_TIMEOUT_FROM_EDC(209, "Timeout from EDC"),
    // Transaction time out from bank host
    TRANSACTION_TIME_OUT_FROM_BANK_HOST(210, "Time out from system"),
    // Manual cancel on EDC
    CANCEL_BY_USER(211, "Transaction canceled by user"),
    UNABLE_PROCESS_TRANSACTION(212, "Transaction cannot be processed"),
    TRANSACTION_ADJUSTED(213, "Transaction has been adjusted"),
    // Invalid acquirer code
    ACQUIRER_INVALID(214, "Incorrect acquirer"),
    MESSAGE_ERROR(215, "Message error"),
    CHECKSUM_FAILED(216, "Calculation check error"),
    // No invoice found by request
    TRACE_NO_INVALID(217, "Invoice number does not exist"),
    // Invalid currency code
    INVALID_CURRENCY_CODE(218, "Invalid currency code"),
    UNKNOWN_ERROR(219, "Unknown error"),
    // You must perform settlement first
    MUST_SETTLE_BATCH_FIRST(220, "Must perform settlement first"),
    // An expired card was requested, and the transaction went through this code.
    EXPIRED_CARD(221, "Card expired"),
    // Invalid card number
    INVALID_PAN(222, "Invalid card number"),
    // Read card error
    READ_CARD_ERROR(223, "Card read error"),
    // Card not support
    UNSUPPORT_CARD(224, "Card not supported"),
    // No transaction found in batch
    EMPTY_BATCH(225, "No transaction found"),
    // Reorder paper
    OUT_OF_PAPER(226, "Out of paper"),
    // Network error
    NETWORK_ERROR(227, "Network error"),
    // Must delete reversal first
    CLEAR_REVERSAL(228, "Please delete reversal transaction"),
    TRANSACTION_FAIL(229, "Transaction failed"),
    // This transaction is not allow.
    TRANSACTION_NOT_ALLOWED(230, "Transaction not permitted"),
    // Reversal failed, and the transaction went through this code.
    REVERSAL_FAIL(232, "Reversal transaction failed"),
    // Check update success.
    CHECK_UPDATE_SUCCESS(233, "Update check successful"),
    // Please initialize parameter first
    PLEASE_INITIALIZE(234, "Please initialize the parameters"),
    // Can not connect.
    CAN_NOT_CONNECT(235, "Unable to connect"),
    // Printer too hot.
    PRINT_TOO_HOT(236, "Printer overheating"),
    PRINT_OTHER_ERROR(237, "Printer error"),
    // Print exception.
    PRINT_FAIL(238, "Printing failed"),
    PIN_INVALID(239, "Invalid PIN"),
    // Pre-auth not found.
    NO_PRE_AUTH(240, "Deposit transaction not found"),
    // Get log error
    GET_LOG_FAIL(241, "Failed to retrieve log"),
    LOW_BATTERY(242, "Low battery"),
    NO_CONNECT_POWER(243, "No charger connection"),
    // EMV - Try other interface
    EMV_OTHER_INTERFACE(301, "Try another method"),
    // EMV - QBOC Offline
    EMV_QPBOC_OFFLINE(302, "QPBOC Offline"),
    // EMV - QBOC Online
    EMV_QPBOC_ONLINE(303, "QPBOC Online"),
    // EMV - PBOC Online
    EMV_PBOC_ONLINE(304, "Pboc Online"),
    // EMV - MSD Online
    EMV_MSD_ONLINE(305, "MSD Online"),
    // EMV - EC Accept
    EMV_EC_ACCEPT(306, "Ec Accept"),
    // EMV - OFFLINE Accept
    EMV_OFFLINE_ACCEPT(307, "Offline Accept"),
    // EMV - CARD REMOVED
    EMV_CARD_REMOVED(308, "Card has been removed"),
    // EMV - COMMAND FAIL
    EMV_COMMAND_FAIL(309, "EMV command failure"),
    // EMV - CARD BLOCK
    EMV_CARD_BLOCK(310, "Card locked"),
    // EMV - PARA ERR
    EMV_PARA_ERR(311, "Missing parameter error"),
    // EMV - CANDIDATE LIST EMPTY
    EMV_CANDIDATELIST_EMPTY(312, "No matching application"),
    // EMV - APP BLOCK
    EMV_APP_BLOCK(313, "The application is locked"),
    // EMV - FALLBACK
    EMV_FALLBACK(314, "FallBack"),
    // EMV - AUTH FAIL
    EMV_AUTH_FAIL(315, "Authentication failed"),
    // EMV - APP INEFFECT
    EMV_APP_INEFFECT(316, "Application Ineffective"),
    // EMV - APP EXPIRED
    EMV_APP_EXPIRED(317, "Application expired"),
    // EMV - CVM FAIL
    EMV_CVM_FAIL(318, "CVM failure"),
    // EMV - ONLINE
    EMV_ONLINE(319, "Emv Online"),
    // EMV - CANCEL
    EMV_CANCEL(320, "EMV canceled"),
    // EMV - DECLINE
    EMV_DECLINED(321, "EMV declined"),
    // EMV - ARPC FAIL
    EMV_ARPC_FAIL(322, "EMV ARPC failure"),
    // EMV - SCRIPT FAIL
    EMV_SCRIPT_FAIL(323, "EMV Script failure"),
    // EMV - APP NOT ACCEPTED
    EMV_APP_NOACCEPT(324, "EMV application not accepted"),
    // EMV - Offline decline
    EMV_OFFLINE_DECLINED(325, "Offline decline"),
    // EMV - Success Arpc fail
    EMV_SUCCESS_ARPC_FAIL(326, "Success Arpc failure"),
    // EMV - Please see phone
    EMV_PLZ_SEE_PHONE(327, "Please check the device"),
    // EMV - Terminate
    EMV_TERMINATE(328, "Emv cancel"),
    // EMV - FAIL
    EMV_FAIL(398, "Emv failure"),
    // OTHER EMV ERROR
    EMV_OTHER_ERROR(399, "Other EMV error"),
    // Loading key failure.
    LOADING_KEY_FAILURE(400, "Key loading failed"),
    // Invoice not found.
    INVOICE_NO_INVALID(401, "No matching invoiceNo found"),
    // No payment method was requested, and transaction went through this code.
    NO_METHOD_SUPPORTED(402, "Invalid payment method"),
    // Bill URL not found.
    MISSING_BILL_URL(403, "Missing BILL path"),
    // Prompt customer to use contact card in chip card reader.
    CONTACT_REQUIRED(404, "Contact transaction required"),
    // Prompt customer to swipe card.
    FALLBACK_REQUIRED(405, "Swipe transaction required"),
    // Prompt customer to use chip card in chip card reader.
    READ_CARD_FEEDBACK(406, "Chip card transaction required"),
    // Prompt merchant to reversal transaction.
    REVERSAL_REQUIRED(407, "Transaction reversal required"),
    // Read card operation timeout.
    READ_CARD_TIMEOUT(408, "Card reading timeout"),
    // Enter card password operation timeout
    INPUT_PIN_TIMEOUT(409, "PIN entry timeout"),
    // No network available.
    NO_INTERNET(410, "No Internet connection"),
    // No EMV application were matched, and the transaction went through this code.
    NO_APP_SUPPORTED(411, "No suitable application found"),
    BANK_NOT_AVAILABLE(412, "Declined by Host Bank"),
    SECRET_KEY_NOT_VALID(413, "Invalid Secret Key"),
    SETTLEMENT_NO_TRANSACTION(416, "Settlement batch has no successful transactions"),
    VOID_TRANSACTION_FAILED(417, "Void transaction failed"),
    ;

    companion object {
        fun fromCode(code: Int): AtomErrorCode? = entries.find { it.code == code }
        fun toErrorCode(code: Int): ErrorCode? {
            return if (code == 200) null // 200 is success
            else when (fromCode(code) ?: return ErrorCode.UNKNOWN_ERROR) {
                INVALID_PARAMETERS -> ErrorCode.INVALID_REQUEST
                INTERRUPT_FLOW -> ErrorCode.CANCELLED
                NO_DATA_RESPONSE -> ErrorCode.DATA_NOT_FOUND
                NULL_POINTER_EXCEPTION -> ErrorCode.UNKNOWN_ERROR
                INVALID_DATA_TYPE -> ErrorCode.INVALID_REQUEST
                INVALID_TIP -> ErrorCode.INVALID_REQUEST
                INVALID_AMOUNT -> ErrorCode.INVALID_REQUEST
                UNDER_LIMIT_AMOUNT -> ErrorCode.INVALID_REQUEST
                TRANSACTION_TIMEOUT_FROM_EDC -> ErrorCode.TIMEOUT
                TRANSACTION_TIME_OUT_FROM_BANK_HOST -> ErrorCode.TIMEOUT
                CANCEL_BY_USER -> ErrorCode.CANCELLED
                UNABLE_PROCESS_TRANSACTION -> ErrorCode.TRANSACTION_FAILED
                TRANSACTION_ADJUSTED -> ErrorCode.UNKNOWN_ERROR
                ACQUIRER_INVALID -> ErrorCode.INVALID_REQUEST
                MESSAGE_ERROR -> ErrorCode.INVALID_REQUEST
                CHECKSUM_FAILED -> ErrorCode.INVALID_REQUEST
                TRACE_NO_INVALID -> ErrorCode.DATA_NOT_FOUND
                INVALID_CURRENCY_CODE -> ErrorCode.INVALID_REQUEST
                UNKNOWN_ERROR -> ErrorCode.UNKNOWN_ERROR
                MUST_SETTLE_BATCH_FIRST -> ErrorCode.NEED_DO_SETTLEMENT
                EXPIRED_CARD -> ErrorCode.CARD_EXPIRED
                INVALID_PAN -> ErrorCode.INVALID_CARD
                READ_CARD_ERROR -> ErrorCode.INVALID_CARD
                UNSUPPORT_CARD -> ErrorCode.INVALID_CARD
                EMPTY_BATCH -> ErrorCode.DATA_NOT_FOUND
                OUT_OF_PAPER -> ErrorCode.UNKNOWN_ERROR
                NETWORK_ERROR -> ErrorCode.FAILED_TO_CONNECT
                CLEAR_REVERSAL -> ErrorCode.RECONCILE_ERROR
                TRANSACTION_FAIL -> ErrorCode.TRANSACTION_FAILED
                TRANSACTION_NOT_ALLOWED -> ErrorCode.UNSUPPORTED
                REVERSAL_FAIL -> ErrorCode.RECONCILE_ERROR
                CHECK_UPDATE_SUCCESS -> ErrorCode.UNKNOWN_ERROR
                PLEASE_INITIALIZE -> ErrorCode.INVALID_REQUEST
                CAN_NOT_CONNECT -> ErrorCode.FAILED_TO_CONNECT
                PRINT_TOO_HOT -> ErrorCode.UNKNOWN_ERROR
                PRINT_OTHER_ERROR -> ErrorCode.UNKNOWN_ERROR
                PRINT_FAIL -> ErrorCode.TRANSACTION_FAILED
                PIN_INVALID -> ErrorCode.WRONG_PIN
                NO_PRE_AUTH -> ErrorCode.DATA_NOT_FOUND
                GET_LOG_FAIL -> ErrorCode.UNKNOWN_ERROR
                LOW_BATTERY -> ErrorCode.UNKNOWN_ERROR
                NO_CONNECT_POWER -> ErrorCode.UNKNOWN_ERROR
                EMV_OTHER_INTERFACE -> ErrorCode.ACTION_CANNOT_BE_COMPLETED
                EMV_QPBOC_OFFLINE -> ErrorCode.UNKNOWN_ERROR
                EMV_QPBOC_ONLINE -> ErrorCode.UNKNOWN_ERROR
                EMV_PBOC_ONLINE -> ErrorCode.UNKNOWN_ERROR
                EMV_MSD_ONLINE -> ErrorCode.UNKNOWN_ERROR
                EMV_EC_ACCEPT -> ErrorCode.UNKNOWN_ERROR
                EMV_OFFLINE_ACCEPT -> ErrorCode.UNKNOWN_ERROR
                EMV_CARD_REMOVED -> ErrorCode.INVALID_CARD
                EMV_COMMAND_FAIL -> ErrorCode.TRANSACTION_FAILED
                EMV_CARD_BLOCK -> ErrorCode.INVALID_CARD
                EMV_PARA_ERR -> ErrorCode.INVALID_REQUEST
                EMV_CANDIDATELIST_EMPTY -> ErrorCode.UNKNOWN_ERROR
                EMV_APP_BLOCK -> ErrorCode.INVALID_CARD
                EMV_FALLBACK -> ErrorCode.ACTION_CANNOT_BE_COMPLETED
                EMV_AUTH_FAIL -> ErrorCode.AUTHENTICATION_FAILED
                EMV_APP_INEFFECT -> ErrorCode.INVALID_CARD
                EMV_APP_EXPIRED -> ErrorCode.CARD_EXPIRED
                EMV_CVM_FAIL -> ErrorCode.TRANSACTION_FAILED
                EMV_ONLINE -> ErrorCode.UNKNOWN_ERROR
                EMV_CANCEL -> ErrorCode.CANCELLED
                EMV_DECLINED -> ErrorCode.DECLINED_BY_ISSUER
                EMV_ARPC_FAIL -> ErrorCode.TRANSACTION_FAILED
                EMV_SCRIPT_FAIL -> ErrorCode.TRANSACTION_FAILED
                EMV_APP_NOACCEPT -> ErrorCode.INVALID_CARD
                EMV_OFFLINE_DECLINED -> ErrorCode.DECLINED_BY_ISSUER
                EMV_SUCCESS_ARPC_FAIL -> ErrorCode.TRANSACTION_FAILED
                EMV_PLZ_SEE_PHONE -> ErrorCode.ACTION_CANNOT_BE_COMPLETED
                EMV_TERMINATE -> ErrorCode.CANCELLED
                EMV_FAIL -> ErrorCode.TRANSACTION_FAILED
                EMV_OTHER_ERROR -> ErrorCode.TRANSACTION_FAILED
                LOADING_KEY_FAILURE -> ErrorCode.AUTHENTICATION_FAILED
                INVOICE_NO_INVALID -> ErrorCode.INVALID_REQUEST
                NO_METHOD_SUPPORTED -> ErrorCode.INVALID_REQUEST
                MISSING_BILL_URL -> ErrorCode.INVALID_REQUEST
                CONTACT_REQUIRED -> ErrorCode.ACTION_CANNOT_BE_COMPLETED
                FALLBACK_REQUIRED -> ErrorCode.ACTION_CANNOT_BE_COMPLETED
                READ_CARD_FEEDBACK -> ErrorCode.ACTION_CANNOT_BE_COMPLETED
                REVERSAL_REQUIRED -> ErrorCode.RECONCILE_ERROR
                READ_CARD_TIMEOUT -> ErrorCode.TIMEOUT
                INPUT_PIN_TIMEOUT -> ErrorCode.TIMEOUT
                NO_INTERNET -> ErrorCode.FAILED_TO_CONNECT
                NO_APP_SUPPORTED -> ErrorCode.UNSUPPORTED
                BANK_NOT_AVAILABLE -> ErrorCode.DECLINED_BY_ISSUER
                SECRET_KEY_NOT_VALID -> ErrorCode.AUTHENTICATION_FAILED
                SETTLEMENT_NO_TRANSACTION -> ErrorCode.DATA_NOT_FOUND
                VOID_TRANSACTION_FAILED -> ErrorCode.TRANSACTION_FAILED
            }
        }
    }
}
