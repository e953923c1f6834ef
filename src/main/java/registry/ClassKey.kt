package registry

/** The key ClassKeyRegistry.keyFor gives a class: its registry id, equal for equal ids. */
data class ClassKey(val id: Int)
