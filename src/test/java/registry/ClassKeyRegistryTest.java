/*
 * ClassKeyRegistry is run with a computeId that uses computeIfAbsent, so a known name keeps its id
 * and only new names draw the next value from the counter. getIdsByName returns a live view: the
 * map taken while empty later holds all three names.
 */
package registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.Function1;

import org.junit.Test;

public class ClassKeyRegistryTest {
    private final ClassKeyRegistry registry = new ClassKeyRegistry() {
        @Override
        public int computeId(ConcurrentHashMap<String, Integer> map, String name, Function1<? super String, Integer> idGenerator) {
            return map.computeIfAbsent(name, idGenerator::invoke);
        }
    };

    @Test
    public void eachNameKeepsOneIdAndNewNamesTakeTheNextFromTheCounter() {
        Map<String, Integer> view = registry.getIdsByName();
        assertTrue(view.isEmpty());

        // Ids follow first use: a.First gets 0, a.Second 1 and the test class's qualified name 2,
        // which keyFor returns as an equal ClassKey both times.
        assertEquals(0, registry.getIdForName("a.First"));
        assertEquals(1, registry.getIdForName("a.Second"));
        assertEquals(0, registry.getIdForName("a.First"));
        assertEquals(new ClassKey(2), registry.keyFor(JvmClassMappingKt.getKotlinClass(ClassKeyRegistryTest.class)));
        assertEquals(new ClassKey(2), registry.keyFor(JvmClassMappingKt.getKotlinClass(ClassKeyRegistryTest.class)));

        assertEquals(Map.of("a.First", 0, "a.Second", 1, "registry.ClassKeyRegistryTest", 2), view);
    }

    @Test
    public void aLocalClassHasNoQualifiedNameAndFails() {
        class Local {
        }
        // A local class has no Kotlin qualifiedName, so the call fails with NullPointerException
        // before any id is recorded.
        assertThrows(NullPointerException.class,
            () -> registry.getIdForClass(JvmClassMappingKt.getKotlinClass(Local.class)));
        assertTrue(registry.getIdsByName().isEmpty());
    }
}
