package unnamed

/** Kotlin's HashMap is the hash map needed here. */
typealias OpenHashMap<K, V> = HashMap<K, V>

typealias ValuePair<A, B> = Pair<A, B>

internal const val EMPTY = 0x80
private const val SENTINEL = 0xFF

/** Eight empty control bytes. */
internal const val EMPTY_GROUP = -0x7f7f7f7f7f7f7f80L

private val NO_ELEMENTS = arrayOfNulls<Any?>(0)

object SetDefaults {
    /** The metadata every set shares before it grows: one word of empty control bytes, no slot. */
    @JvmField
    val marker = longArrayOf(EMPTY_GROUP)
}

/**
 * An open-addressing hash set. Slot i holds elements[i]; its control byte is byte i % 8 (lowest
 * first) of metadata[i / 8]: 0x80 when empty, the low 7 bits of the element's hash when full, and
 * 0xFF for the sentinel after the last slot. The capacity is 8n - 1, so the last group
 * (metadata.size - 2) has 7 slots and the sentinel, and one more word follows it. An element goes
 * to the first empty slot from the one its hash picks; past 7/8 full the set doubles.
 */
class OpenHashSet<E> {
    var elements: Array<Any?> = NO_ELEMENTS
        private set
    var metadata: LongArray = SetDefaults.marker
        private set
    var size: Int = 0
        private set
    private var capacity = 0

    /** Adds element unless an equal one is there; true when added. */
    fun add(element: E): Boolean {
        if (size >= capacity * 7 / 8) {
            grow()
        }
        val hash = hash(element)
        val slot = find(element, hash)
        if (slot >= 0) {
            return false
        }
        place(slot.inv(), element, hash)
        size++
        return true
    }

    /** Empties the set; it shares the empty metadata again until it grows. */
    fun clear() {
        elements = NO_ELEMENTS
        metadata = SetDefaults.marker
        capacity = 0
        size = 0
    }

    @Suppress("UNCHECKED_CAST")
    operator fun iterator(): Iterator<E> = iterator {
        for (i in 0 until capacity) {
            if (control(i) < EMPTY) {
                yield(elements[i] as E)
            }
        }
    }

    private fun grow() {
        val kept = ArrayList<E>(size)
        for (element in this) {
            kept.add(element)
        }
        capacity = maxOf(7, capacity * 2 + 1)
        elements = arrayOfNulls(capacity)
        metadata = LongArray((capacity + 1) / 8 + 1) { EMPTY_GROUP }
        setControl(capacity, SENTINEL)
        for (element in kept) {
            val hash = hash(element)
            place(find(element, hash).inv(), element, hash)
        }
    }

    /** The slot holding element, or the inverse of the empty slot that ends its probe. */
    private fun find(element: Any?, hash: Int): Int {
        var i = (hash ushr 7) and capacity
        while (true) {
            val control = control(i)
            if (control == EMPTY) {
                return i.inv()
            }
            if (control == hash and 0x7F && elements[i] == element) {
                return i
            }
            // capacity + 1 is a power of two; the sentinel's index is passed over like a full slot.
            i = (i + 1) and capacity
        }
    }

    private fun place(slot: Int, element: Any?, hash: Int) {
        elements[slot] = element
        setControl(slot, hash and 0x7F)
    }

    private fun hash(element: Any?): Int = element.hashCode() * -0x3361d2af

    private fun control(i: Int): Int = (metadata[i shr 3] ushr ((i and 7) shl 3)).toInt() and 0xFF

    private fun setControl(i: Int, value: Int) {
        val shift = (i and 7) shl 3
        metadata[i shr 3] = metadata[i shr 3] and (0xFFL shl shift).inv() or (value.toLong() shl shift)
    }
}

/** A live, read-only view of set: it always shows the set's current elements. */
class SetView<E>(private val set: OpenHashSet<E>) : AbstractSet<E>() {
    override val size: Int
        get() = set.size

    override fun iterator(): Iterator<E> = set.iterator()
}

/** A list over an array: content holds the size elements first, then room for more. */
class ObjectList<E>(capacity: Int) {
    var content: Array<Any?> = arrayOfNulls(capacity)
        private set
    var size: Int = 0
        private set

    fun add(element: E) {
        if (size == content.size) {
            content = content.copyOf(maxOf(4, size * 2))
        }
        content[size++] = element
    }
}

object ObjectLists {
    /** The shared empty list. */
    @JvmField
    val EMPTY = ObjectList<Any?>(0)
}

object MultiMaps {
    /** Every value of every key of map, in one list. */
    @JvmStatic
    fun flattenValues(map: Map<*, List<*>>): ObjectList<Any?> {
        val list = ObjectList<Any?>(map.values.sumOf { it.size })
        for (values in map.values) {
            for (value in values) {
                list.add(value)
            }
        }
        return list
    }
}
