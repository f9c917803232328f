/*
 * Names the two sort orders, ascending and descending, as enum constants.
 */
package co.galnoren.terminal.app

enum class SortDirection { ASC, DESC }
