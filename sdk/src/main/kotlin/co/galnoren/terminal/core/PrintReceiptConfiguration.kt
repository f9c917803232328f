package co.galnoren.terminal.core

/**
 * Marks an operation whose providers can print a receipt on the terminal.
 */
interface PrintReceiptConfiguration
