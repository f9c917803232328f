package co.galnoren.terminal.ntt.data

/**
 * Enum representing the service type for basic transaction.
 */
enum class ServiceType {
    /**
     * The payment builder leaves this null when neither service is supported.
     */
    SCAN,
    SHOWQR
}
