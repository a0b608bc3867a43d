package unnamed

/** An enum's entries as a List, in declaration order. */
class w70<E>(private val entries: Array<E>) : AbstractList<E>() {
    override val size: Int
        get() = entries.size

    override fun get(index: Int): E = entries[index]
}

object xy0 {
    /** Wraps an enum's values() as its entries list. */
    @JvmStatic
    fun <E> p(entries: Array<E>): w70<E> = w70(entries)
}
