// Stand-in for ulid-kotlin's ULID, which no registry reachable here serves: keeps the called form,
// ULID.nextULID().toString(), and hands the work on to the served io.azam.ulidj.
package ulid

class ULID private constructor(private val value: io.azam.ulidj.ULID) {
    override fun toString(): String = value.toString()

    companion object {
        fun nextULID(): ULID = ULID(io.azam.ulidj.ULID.randomULID())
    }
}
