package co.galnoren.terminal.core

/**
 * Receiver of the print-receipt switch (cashup `setPrintReceiptEnabled`), held by every
 * [MultiTerminalOperation].
 */
interface PrintReceiptConfiguration
