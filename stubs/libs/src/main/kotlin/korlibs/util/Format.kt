// Stand-in for korlibs.util.format, which no registry reachable here serves: printf-style formatting.
package korlibs.util

fun String.format(vararg params: Any?): String = java.lang.String.format(this, *params)
