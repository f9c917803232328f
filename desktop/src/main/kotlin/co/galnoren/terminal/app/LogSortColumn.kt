package co.galnoren.terminal.app

/**
 * Log table columns the log screen can sort by.
 */
enum class LogSortColumn { TIMESTAMP, LEVEL, MESSAGE }
