/*
 * Setting a logger returns it, and setting null brings back NullLogger.instance instead of keeping
 * null or the previous logger.
 */
package logging;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class LoggerRegistryTest {

    @Test
    public void settingNullRestoresTheDiscardingDefault() {
        LoggerRegistry.setLogger(NoOpLogger.instance);
        assertSame(NoOpLogger.instance, LoggerRegistry.getLogger());

        LoggerRegistry.setLogger(null);
        assertSame(NullLogger.instance, LoggerRegistry.getLogger());
    }
}
