/*
 * Builds ImageDrawableFactory over Fresco with one scheduled executor in both executor slots, a
 * bitmap factory that makes real bitmaps, and fixed supplier values, then gives it a fake
 * two-frame animated image. The tests read private fields of the resulting BitmapAnimationBackend
 * by reflection to see which frame cache, preparation strategy and preparer the caching,
 * framesToPrepare and pipeline values select. Each part() call builds a new factory and drawable,
 * so no check shares state with another.
 */
package image.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.facebook.common.internal.Suppliers;
import com.facebook.common.references.CloseableReference;
import com.facebook.common.time.AwakeTimeSinceBootClock;
import com.facebook.fresco.animation.backend.AnimationBackendDelegate;
import com.facebook.fresco.animation.bitmap.BitmapAnimationBackend;
import com.facebook.fresco.animation.bitmap.cache.FrescoFrameCache;
import com.facebook.fresco.animation.bitmap.cache.KeepLastFrameCache;
import com.facebook.fresco.animation.bitmap.cache.NoOpCache;
import com.facebook.fresco.animation.bitmap.preparation.DefaultBitmapFramePreparer;
import com.facebook.fresco.animation.bitmap.preparation.FixedNumberBitmapFramePreparationStrategy;
import com.facebook.fresco.animation.bitmap.preparation.FrameLoaderStrategy;
import com.facebook.fresco.animation.drawable.AnimatedDrawable2;
import com.facebook.imagepipeline.animated.base.AnimatedImage;
import com.facebook.imagepipeline.animated.base.AnimatedImageResult;
import com.facebook.imagepipeline.animated.impl.AnimatedDrawableBackendImpl;
import com.facebook.imagepipeline.animated.util.AnimatedDrawableUtil;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.image.CloseableAnimatedImage;
import com.facebook.imagepipeline.image.CloseableImage;

import java.lang.reflect.Proxy;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** ImageDrawableFactory on Fresco, over a two-frame 4x4 animated image answered here. */
@RunWith(RobolectricTestRunner.class)
public class ImageDrawableFactoryTest {
    /**
     * One single-thread executor fills both executor parameters; shutdownNow after each test stops
     * its thread.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final PlatformBitmapFactory bitmaps = new PlatformBitmapFactory() {
        @Override
        public CloseableReference<Bitmap> createBitmapInternal(int width, int height, Bitmap.Config config) {
            // Allocates a real Bitmap of the asked size and config; the reference recycles it when
            // closed.
            return CloseableReference.of(Bitmap.createBitmap(width, height, config), Bitmap::recycle);
        }
    };

    @After
    public void stopExecutor() {
        executor.shutdownNow();
    }

    /**
     * Answers by method name from alternating name/value pairs, and the first match wins; any
     * other method returns 0 for int, false for boolean and null otherwise. For example,
     * answering(AnimatedImage.class, "getWidth", 4) gives getWidth() 4 and getFrameCount() 0.
     */
    private static <T> T answering(Class<T> type, Object... answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    for (int i = 0; i < answers.length; i += 2) {
                        if (answers[i].equals(method.getName())) {
                            return answers[i + 1];
                        }
                    }
                    return method.getReturnType() == int.class ? 0
                            : method.getReturnType() == boolean.class ? false : null;
                }));
    }

    private static CloseableAnimatedImage animated() {
        // A 4x4 image with two 50 ms frames lasting 100 ms in all; its frame count and RGB_565
        // config are what the tests later read back from the backend and preparer.
        return new CloseableAnimatedImage(AnimatedImageResult.forAnimatedImage(answering(AnimatedImage.class,
                "getWidth", 4, "getHeight", 4, "getFrameCount", 2, "getDuration", 100,
                "getFrameDurations", new int[] {50, 50}, "getAnimatedBitmapConfig", Bitmap.Config.RGB_565)));
    }

    private ImageDrawableFactory factory(int caching, int framesToPrepare, boolean pipeline) {
        // The lambda builds a backend for each image result and its bounds; only caching,
        // framesToPrepare and pipeline vary between tests.
        return new ImageDrawableFactory(
                (result, bounds) -> new AnimatedDrawableBackendImpl(new AnimatedDrawableUtil(), result, bounds, false),
                executor, executor, AwakeTimeSinceBootClock.get(), bitmaps, null,
                Suppliers.of(caching), Suppliers.of(framesToPrepare), Suppliers.of(false),
                Suppliers.of(pipeline), Suppliers.of(false), Suppliers.of(64), Suppliers.of(64));
    }

    private static BitmapAnimationBackend backend(Drawable drawable) {
        // The drawable must be exactly AnimatedDrawable2, with an AnimationBackendDelegate
        // wrapping the BitmapAnimationBackend; any other wrapping fails here as an assertion or a
        // ClassCastException.
        assertSame(AnimatedDrawable2.class, drawable.getClass());
        AnimationBackendDelegate<?> delegate =
                (AnimationBackendDelegate<?>) ((AnimatedDrawable2) drawable).getAnimationBackend();
        return (BitmapAnimationBackend) delegate.getAnimationBackend();
    }

    private Object part(int caching, int framesToPrepare, boolean pipeline, String field) {
        // The field names are the backend's private fields, so they must match the Fresco version
        // in use.
        return ReflectionHelpers.getField(
                backend(factory(caching, framesToPrepare, pipeline).createDrawable(animated())), field);
    }

    @Test
    public void handlesAnimatedImagesOnly() {
        // A plain CloseableImage proxy is unsupported and yields a null drawable, while the
        // animated image gives a backend with its two frames.
        ImageDrawableFactory factory = factory(3, 0, false);
        CloseableImage still = answering(CloseableImage.class);
        assertTrue(factory.supportsImageType(animated()));
        assertFalse(factory.supportsImageType(still));
        assertNull(factory.createDrawable(still));
        assertEquals(2, backend(factory.createDrawable(animated())).getFrameCount());
    }

    @Test
    public void cachingValuePicksTheFrameCache() {
        // Caching 1 and 2 both give FrescoFrameCache, with and without bitmap reuse; 3 keeps only
        // the last frame, and 7 gives NoOpCache.
        Object shared = part(1, 0, false, "bitmapFrameCache");
        assertSame(FrescoFrameCache.class, shared.getClass());
        assertTrue(ReflectionHelpers.<Boolean>getField(shared, "enableBitmapReusing"));
        Object unshared = part(2, 0, false, "bitmapFrameCache");
        assertSame(FrescoFrameCache.class, unshared.getClass());
        assertFalse(ReflectionHelpers.<Boolean>getField(unshared, "enableBitmapReusing"));
        assertSame(KeepLastFrameCache.class, part(3, 0, false, "bitmapFrameCache").getClass());
        assertSame(NoOpCache.class, part(7, 0, false, "bitmapFrameCache").getClass());
    }

    @Test
    public void framesToPrepareAndPipelineFlagPickThePreparation() {
        // With no frames to prepare and the pipeline off there is neither a strategy nor a
        // preparer; two frames give a fixed-number strategy and a default preparer that uses the
        // image's RGB_565 config.
        assertNull(part(3, 0, false, "bitmapFramePreparationStrategy"));
        assertNull(part(3, 0, false, "bitmapFramePreparer"));
        assertSame(FixedNumberBitmapFramePreparationStrategy.class,
                part(3, 2, false, "bitmapFramePreparationStrategy").getClass());
        Object preparer = part(3, 2, false, "bitmapFramePreparer");
        assertSame(DefaultBitmapFramePreparer.class, preparer.getClass());
        assertSame(Bitmap.Config.RGB_565, ReflectionHelpers.getField(preparer, "bitmapConfig"));

        // The pipeline flag selects FrameLoaderStrategy whatever framesToPrepare is, while a
        // preparer exists only for a non-zero count; the flag also marks the backend as the new
        // render implementation.
        assertSame(FrameLoaderStrategy.class, part(3, 2, true, "bitmapFramePreparationStrategy").getClass());
        assertSame(DefaultBitmapFramePreparer.class, part(3, 2, true, "bitmapFramePreparer").getClass());
        assertSame(FrameLoaderStrategy.class, part(3, 0, true, "bitmapFramePreparationStrategy").getClass());
        assertNull(part(3, 0, true, "bitmapFramePreparer"));
        assertTrue(ReflectionHelpers.<Boolean>getField(backend(factory(3, 0, true)
                .createDrawable(animated())), "isNewRenderImplementation"));
    }
}
