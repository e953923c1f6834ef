/*
 * Builds animated drawables for Fresco from CloseableAnimatedImage results. createDrawable checks
 * the type, then createAnimationBackend assembles the chain: a drawable backend over the full
 * image bounds, animation information read from it, a frame cache picked by the caching strategy,
 * a frame renderer over both, and optionally a preparation strategy and preparer. The result is
 * wrapped in a delegate that watches for inactivity through the monotonic clock and scheduled
 * executor. The plain executor runs frame preparation, and backingCache holds frames only under
 * the two Fresco caching strategies.
 */
package image.pipeline;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.facebook.imagepipeline.animated.base.AnimatedDrawableBackend;
import com.facebook.imagepipeline.animated.base.AnimatedImage;
import com.facebook.imagepipeline.animated.base.AnimatedImageResult;

import com.facebook.fresco.animation.backend.AnimationBackend;
import com.facebook.fresco.animation.backend.AnimationBackendDelegateWithInactivityCheck;

import com.facebook.imagepipeline.cache.CountingMemoryCache;

import com.facebook.fresco.animation.bitmap.cache.AnimationFrameCacheKey;
import com.facebook.fresco.animation.bitmap.cache.KeepLastFrameCache;
import com.facebook.fresco.animation.bitmap.cache.NoOpCache;
import com.facebook.fresco.animation.bitmap.cache.FrescoFrameCache;

import com.facebook.common.internal.Preconditions;
import com.facebook.common.internal.Supplier;
import com.facebook.common.internal.Suppliers;

import com.facebook.common.time.MonotonicClock;

import com.facebook.fresco.animation.drawable.AnimatedDrawable2;
import com.facebook.fresco.animation.drawable.KAnimatedDrawable2;
import com.facebook.fresco.animation.factory.DefaultBitmapAnimationDrawableFactory;

import com.facebook.imagepipeline.drawable.DrawableFactory;

import com.facebook.fresco.animation.bitmap.BitmapAnimationBackend;
import com.facebook.fresco.animation.bitmap.BitmapFrameCache;
import com.facebook.fresco.animation.bitmap.BitmapFrameRenderer;

import com.facebook.imagepipeline.image.CloseableAnimatedImage;
import com.facebook.imagepipeline.image.CloseableImage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import com.facebook.fresco.animation.bitmap.preparation.ondemandanimation.FrameLoaderFactory;

import com.facebook.imagepipeline.common.ImageDecodeOptions;

import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;

import com.facebook.fresco.animation.bitmap.preparation.FrameLoaderStrategy;
import com.facebook.fresco.animation.bitmap.preparation.DefaultBitmapFramePreparer;
import com.facebook.fresco.animation.bitmap.preparation.FixedNumberBitmapFramePreparationStrategy;
import com.facebook.fresco.animation.bitmap.preparation.BitmapFramePreparationStrategy;
import com.facebook.fresco.animation.bitmap.preparation.BitmapFramePreparer;

import com.facebook.fresco.animation.bitmap.wrapper.AnimatedDrawableBackendAnimationInformation;
import com.facebook.fresco.animation.bitmap.wrapper.AnimatedDrawableBackendFrameRenderer;

import com.facebook.imagepipeline.animated.impl.AnimatedDrawableBackendProvider;
import com.facebook.imagepipeline.animated.impl.AnimatedFrameCache;

/**
 * Builds drawables only for CloseableAnimatedImage. Every setting is pulled from its Supplier on
 * each build, so a changed value affects only drawables created later.
 */
public class ImageDrawableFactory implements DrawableFactory {
    /**
     * Gives an AnimatedDrawableBackend for an image result and the bounds rectangle built in
     * createAnimatedDrawableBackend.
     */
    private final AnimatedDrawableBackendProvider animatedDrawableBackendProvider;
    private final ScheduledExecutorService scheduledExecutor;
    private final ExecutorService executor;
    private final MonotonicClock monotonicClock;
    private final PlatformBitmapFactory platformBitmapFactory;
    /**
     * Shared memory cache, reached only through AnimatedFrameCache when a Fresco caching strategy
     * is chosen.
     */
    private final CountingMemoryCache backingCache;
    /**
     * Must yield an Integer matched against the DefaultBitmapAnimationDrawableFactory strategy
     * constants in createBitmapFrameCache.
     */
    private final Supplier cachingStrategySupplier;
    /**
     * Must yield an Integer; zero or a negative value builds neither the fixed-number strategy nor
     * a preparer.
     */
    private final Supplier numberOfFramesToPrepareSupplier;
    private final Supplier useDeepEqualsForCacheKey;
    /**
     * Read up to three times per backend: for the renderer, to choose FrameLoaderStrategy, and for
     * BitmapAnimationBackend itself.
     */
    private final Supplier useNewBitmapRender;
    /**
     * Read only when useNewBitmapRender is true, as an Integer passed to FrameLoaderFactory
     * together with bufferLengthMilliseconds.
     */
    private final Supplier animationFpsLimit;
    private final Supplier bufferLengthMilliseconds;
    /**
     * Read only when useNewBitmapRender is true, as the Boolean last argument of
     * FrameLoaderStrategy.
     */
    private final Supplier downscaleFrameToDrawableDimensions;
    private final Supplier useRendererAnimatedDrawable;

    /**
     * In the parameter list, downscaleFrameToDrawableDimensions comes before animationFpsLimit and
     * bufferLengthMilliseconds, unlike the field order. Callers must follow the parameter order.
     */
    public ImageDrawableFactory(AnimatedDrawableBackendProvider animatedDrawableBackendProvider, ScheduledExecutorService scheduledExecutor,
                                ExecutorService executor, MonotonicClock monotonicClock,
                                PlatformBitmapFactory platformBitmapFactory,
                                CountingMemoryCache backingCache,
                                Supplier cachingStrategySupplier,
                                Supplier numberOfFramesToPrepareSupplier, Supplier useDeepEqualsForCacheKey,
                                Supplier useNewBitmapRender, Supplier downscaleFrameToDrawableDimensions, Supplier animationFpsLimit, Supplier bufferLengthMilliseconds) {
        this.animatedDrawableBackendProvider = animatedDrawableBackendProvider;
        this.scheduledExecutor = scheduledExecutor;
        this.executor = executor;
        this.monotonicClock = monotonicClock;
        this.platformBitmapFactory = platformBitmapFactory;
        this.backingCache = backingCache;
        this.cachingStrategySupplier = cachingStrategySupplier;
        this.numberOfFramesToPrepareSupplier = numberOfFramesToPrepareSupplier;
        this.useDeepEqualsForCacheKey = useDeepEqualsForCacheKey;
        this.useNewBitmapRender = useNewBitmapRender;
        this.animationFpsLimit = animationFpsLimit;
        this.downscaleFrameToDrawableDimensions = downscaleFrameToDrawableDimensions;
        this.bufferLengthMilliseconds = bufferLengthMilliseconds;
        // This is not a constructor argument, so the choice of KAnimatedDrawable2 is fixed by
        // Suppliers.BOOLEAN_FALSE.
        this.useRendererAnimatedDrawable = Suppliers.BOOLEAN_FALSE;
    }

    private AnimatedDrawableBackend createAnimatedDrawableBackend(AnimatedImageResult animatedImageResult) {
        AnimatedImage animatedImage = animatedImageResult.getImage();
        // Bounds span the whole decoded image from the origin: a 320 by 240 image gives Rect(0, 0,
        // 320, 240).
        Rect bounds = new Rect(0, 0, animatedImage.getWidth(), animatedImage.getHeight());
        return animatedDrawableBackendProvider.get(animatedImageResult, bounds);
    }

    private AnimatedFrameCache createAnimatedFrameCache(AnimatedImageResult animatedImageResult) {
        // Frames are cached under the result's hashCode plus the useDeepEqualsForCacheKey flag, so
        // each flag value keys a separate cache.
        return new AnimatedFrameCache(
                new AnimationFrameCacheKey(animatedImageResult.hashCode(), (Boolean) useDeepEqualsForCacheKey.get()),
                backingCache
        );
    }

    private AnimationBackend createAnimationBackend(AnimatedImageResult animatedImageResult, Bitmap.Config animatedBitmapConfig, ImageDecodeOptions imageDecodeOptions) {
        AnimatedDrawableBackend animatedDrawableBackend = createAnimatedDrawableBackend(animatedImageResult);
        // Frame count, durations and similar data for the backend come from the drawable backend
        // through this wrapper.
        AnimatedDrawableBackendAnimationInformation animationInformation = new AnimatedDrawableBackendAnimationInformation(animatedDrawableBackend);
        BitmapFrameCache bitmapFrameCache = createBitmapFrameCache(animatedImageResult);

        // Renderer and frame cache share one instance, so frames it renders can be stored in and
        // read back from that cache.
        AnimatedDrawableBackendFrameRenderer bitmapFrameRenderer = new AnimatedDrawableBackendFrameRenderer(bitmapFrameCache, animatedDrawableBackend, (Boolean) useNewBitmapRender.get());
        // The Suppliers are cast unchecked. cachingStrategySupplier and numberOfFramesToPrepareSupplier
        // must yield Integer and the rest Boolean, or a ClassCastException is thrown.
        int numberOfFramesToPrepare = (Integer) numberOfFramesToPrepareSupplier.get();
        BitmapFramePreparationStrategy bitmapFramePreparationStrategy = null;
        BitmapFramePreparer bitmapFramePreparer = null;
        // A positive count, say 3, builds a FixedNumberBitmapFramePreparationStrategy of 3 and a
        // preparer that renders on executor.
        if (numberOfFramesToPrepare > 0) {
            bitmapFramePreparationStrategy = new FixedNumberBitmapFramePreparationStrategy(numberOfFramesToPrepare);
            bitmapFramePreparer = createBitmapFramePreparer(bitmapFrameRenderer, animatedBitmapConfig);
        }
        // With the new render on, FrameLoaderStrategy replaces any fixed-number strategy, but a
        // preparer built above is kept and still passed to the backend; with a count of 0 the
        // preparer stays null.
        if ((Boolean) useNewBitmapRender.get()) {
            bitmapFramePreparationStrategy = new FrameLoaderStrategy(animatedImageResult.getSource(), animationInformation, bitmapFrameRenderer,
                    new FrameLoaderFactory(platformBitmapFactory, (Integer) animationFpsLimit.get(), (Integer) bufferLengthMilliseconds.get()),
                    (Boolean) downscaleFrameToDrawableDimensions.get());
        }

        // The inactivity wrapper times itself with monotonicClock and schedules its checks on
        // scheduledExecutor around the bitmap backend.
        return AnimationBackendDelegateWithInactivityCheck.createForBackend(
                new BitmapAnimationBackend(platformBitmapFactory, bitmapFrameCache, animationInformation, bitmapFrameRenderer,
                        (Boolean) useNewBitmapRender.get(), bitmapFramePreparationStrategy, bitmapFramePreparer, null),
                monotonicClock, scheduledExecutor);
    }

    private BitmapFrameCache createBitmapFrameCache(AnimatedImageResult animatedImageResult) {
        // The two Fresco strategies both use FrescoFrameCache and differ only in the flag passed.
        // KEEP_LAST_CACHE uses KeepLastFrameCache, and any other value falls back to NoOpCache.
        switch ((Integer) cachingStrategySupplier.get()) {
            case DefaultBitmapAnimationDrawableFactory.CACHING_STRATEGY_FRESCO_CACHE:
                return new FrescoFrameCache(createAnimatedFrameCache(animatedImageResult), true);
            case DefaultBitmapAnimationDrawableFactory.CACHING_STRATEGY_FRESCO_CACHE_NO_REUSING:
                return new FrescoFrameCache(createAnimatedFrameCache(animatedImageResult), false);
            case DefaultBitmapAnimationDrawableFactory.CACHING_STRATEGY_KEEP_LAST_CACHE:
                return new KeepLastFrameCache();
            default:
                return new NoOpCache();
        }
    }

    private BitmapFramePreparer createBitmapFramePreparer(BitmapFrameRenderer bitmapFrameRenderer, Bitmap.Config bitmapConfig) {
        // A null bitmap config falls back to ARGB_8888, and frame preparation is submitted to
        // executor.
        return new DefaultBitmapFramePreparer(platformBitmapFactory,
                bitmapFrameRenderer,
                (bitmapConfig == null) ? Bitmap.Config.ARGB_8888 : bitmapConfig,
                executor);
    }

    @Override
    public boolean supportsImageType(CloseableImage image) {
        // Any other image type, and null, gives false because instanceof rejects them.
        return image instanceof CloseableAnimatedImage;
    }

    @Override
    public Drawable createDrawable(CloseableImage image) {
        // Returns null for anything supportsImageType rejects.
        if (!supportsImageType(image)) {
            return null;
        }
        CloseableAnimatedImage closeableAnimatedImage = (CloseableAnimatedImage) image;
        AnimatedImage animatedImage = closeableAnimatedImage.getImage();

        // checkNotNull throws NullPointerException when the image has no result; the bitmap config
        // comes from the animated image when there is one, and decode options are always null from
        // this path.
        AnimationBackend animationBackend = createAnimationBackend(
                Preconditions.checkNotNull(closeableAnimatedImage.getImageResult()),
                (animatedImage != null) ? animatedImage.getAnimatedBitmapConfig() : null, null);
        // Suppliers.BOOLEAN_FALSE always yields false, so this returns an AnimatedDrawable2 over
        // the backend.
        return (Boolean) useRendererAnimatedDrawable.get() ? new KAnimatedDrawable2(animationBackend) : new AnimatedDrawable2(animationBackend);
    }
}
