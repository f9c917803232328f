package co.galnoren.terminal.core.storage

import co.galnoren.terminal.core.data.Service
import co.galnoren.terminal.core.data.Terminal
import co.galnoren.terminal.core.data.Transactions

data class LocalStorage(
    val terminals: MutableMap<String, Terminal> = mutableMapOf(),
    var transactions: MutableMap<String, Transactions> = mutableMapOf(),
    var services: MutableMap<String, Service> = mutableMapOf()
) {
    /**
     * The result is a snapshot from a filtered copy.
     */
    val unsyncTransactions: Collection<Transactions>
        get() {
            return transactions.filter { it.value.sync_flag == 0L }.values
        }

    fun deleteSyncedTransactions() {
        // Transactions with sync_flag 2 and services with sync_flag 1 are dropped; both maps are
        // replaced, so previously held references keep old entries.
        transactions = transactions
            .filter { it.value.sync_flag != 2L }
            .toMutableMap()

        services = services
            .filter { it.value.sync_flag != 1L }
            .toMutableMap()
    }
}
