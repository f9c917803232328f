package co.galnoren.terminal.c2c.data

/**
 * A Marker interface to represent the base request body.
 *
 * A request model class can [Receipt] or [Settlement] implements this interface.
 */
sealed interface Request
