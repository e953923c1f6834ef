/*
 * Maps qualified class names to integer ids kept in one concurrent map. Subclasses decide in
 * computeId how a name is looked up or added, given that map and a generator backed by a counter
 * that starts at 0.
 */
package registry

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.reflect.KClass

abstract class ClassKeyRegistry {
    private val indexByName = ConcurrentHashMap<String, Int>()
    private val counter = AtomicInteger(0)

    val idsByName: Map<String, Int> get() = indexByName

    fun keyFor(kClass: KClass<*>): ClassKey = ClassKey(getIdForClass(kClass))

    fun getIdForName(keyQualifiedName: String): Int {
        // New ids come from a shared counter
        return computeId(indexByName, keyQualifiedName) { counter.getAndIncrement() }
    }

    fun getIdForClass(kClass: KClass<*>): Int {
        // qualifiedName is null for local and anonymous classes, so !! throws for them.
        return getIdForName(kClass.qualifiedName!!)
    }

    abstract fun computeId(
        map: ConcurrentHashMap<String, Int>,
        keyQualifiedName: String,
        idGenerator: (String) -> Int
    ): Int

    protected val values: Collection<Int> get() = indexByName.values
}
