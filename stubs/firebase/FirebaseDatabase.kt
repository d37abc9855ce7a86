// Stand-in for the Firebase Realtime Database client and its server (com.google.firebase.database),
// which no registry serves: one in-memory tree shared by the process, with the members the app calls.
package com.google.firebase.database

class FirebaseDatabase private constructor() {
    private val root = HashMap<String, Any?>()

    fun getReference(path: String) = DatabaseReference(root, path.split('/').filter { it.isNotEmpty() })

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance() = instance
    }
}

class DatabaseReference internal constructor(private val root: MutableMap<String, Any?>, private val path: List<String>) {
    fun child(path: String) = DatabaseReference(root, this.path + path.split('/').filter { it.isNotEmpty() })

    fun setValue(value: Any?) {
        if (value == null) return removeValue()
        var node = root
        for (key in path.dropLast(1)) {
            @Suppress("UNCHECKED_CAST")
            node = node[key] as? MutableMap<String, Any?> ?: HashMap<String, Any?>().also { node[key] = it }
        }
        node[path.last()] = value
    }

    fun removeValue() {
        (DatabaseReference(root, path.dropLast(1)).value() as? MutableMap<*, *>)?.remove(path.last())
    }

    fun orderByChild(path: String) = Query(this, path, null)

    internal fun value(): Any? = path.fold(root as Any?) { node, key -> (node as? Map<*, *>)?.get(key) }
}

/** The children of [ref] whose [child] holds [value]. */
class Query internal constructor(private val ref: DatabaseReference, private val child: String, private val value: Any?) {
    fun equalTo(value: String) = Query(ref, child, value)

    /**
     * Runs onDataChange at once, before returning, and never onCancelled; Firebase delivers the
     * snapshot later on the main thread, so code reading its result right after this call sees it
     * only here.
     */
    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        val keys = (ref.value() as? Map<*, *>)?.keys.orEmpty().map { it as String }
        val matches = keys.map { ref.child(it) }.filter { value == null || it.child(child).value() == value }
        listener.onDataChange(DataSnapshot(ref, matches.map { DataSnapshot(it, emptyList()) }))
    }
}

class DataSnapshot internal constructor(val ref: DatabaseReference, val children: Iterable<DataSnapshot>)

class DatabaseError

interface ValueEventListener {
    fun onDataChange(dataSnapshot: DataSnapshot)

    fun onCancelled(databaseError: DatabaseError)
}
