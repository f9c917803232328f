package co.galnoren.terminal.app

/**
 * State shown by ActiveIndicator: idle, running or unreachable.
 */
enum class IndicatorState { IDLE, ACTIVE, UNREACHABLE }
