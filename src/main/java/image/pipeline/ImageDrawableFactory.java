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
    private final AnimatedDrawableBackendProvider bitmapSource;
    private final ScheduledExecutorService scheduledExecutor;
    private final ExecutorService executor;
    private final MonotonicClock platformBitmapFactory;
    private final PlatformBitmapFactory imagePipelineConfig;
    private final CountingMemoryCache encodedCacheFactory;
    private final Supplier decoderType;
    private final Supplier bitmapCacheSize;
    private final Supplier decodeAnimated;
    private final Supplier useAnimatedPipeline;
    private final Supplier maxBitmapWidth;
    private final Supplier maxBitmapHeight;
    private final Supplier decodeOptionsFlag;
    private final Supplier useDrawableWrapper;

    /**
     * In the parameter list, decodeOptionsFlag comes before maxBitmapWidth and maxBitmapHeight,
     * unlike the field order. Callers must follow the parameter order.
     */
    public ImageDrawableFactory(AnimatedDrawableBackendProvider bitmapSource, ScheduledExecutorService scheduledExecutor,
                                ExecutorService executor, MonotonicClock platformBitmapFactory,
                                PlatformBitmapFactory imagePipelineConfig,
                                CountingMemoryCache encodedCacheFactory,
                                Supplier decoderType,
                                Supplier bitmapCacheSize, Supplier decodeAnimated,
                                Supplier useAnimatedPipeline, Supplier decodeOptionsFlag, Supplier maxBitmapWidth, Supplier maxBitmapHeight) {
        this.bitmapSource = bitmapSource;
        this.scheduledExecutor = scheduledExecutor;
        this.executor = executor;
        this.platformBitmapFactory = platformBitmapFactory;
        this.imagePipelineConfig = imagePipelineConfig;
        this.encodedCacheFactory = encodedCacheFactory;
        this.decoderType = decoderType;
        this.bitmapCacheSize = bitmapCacheSize;
        this.decodeAnimated = decodeAnimated;
        this.useAnimatedPipeline = useAnimatedPipeline;
        this.maxBitmapWidth = maxBitmapWidth;
        this.decodeOptionsFlag = decodeOptionsFlag;
        this.maxBitmapHeight = maxBitmapHeight;
        // This is not a constructor argument, so the wrapper choice is fixed by
        // Suppliers.BOOLEAN_FALSE.
        this.useDrawableWrapper = Suppliers.BOOLEAN_FALSE;
    }

    private AnimatedDrawableBackend createImageInfo(AnimatedImageResult imageRequest) {
        AnimatedImage encodedEntry = imageRequest.getImage();
        Rect bounds = new Rect(0, 0, encodedEntry.getWidth(), encodedEntry.getHeight());
        return bitmapSource.get(imageRequest, bounds);
    }

    private AnimatedFrameCache createEncodedCacheKeyFactory(AnimatedImageResult imageRequest) {
        // Frames are cached under the result's hashCode plus the decodeAnimated flag, so each flag
        // value keys a separate cache.
        return new AnimatedFrameCache(
                new AnimationFrameCacheKey(imageRequest.hashCode(), (Boolean) decodeAnimated.get()),
                encodedCacheFactory
        );
    }

    private AnimationBackend createProducerSequence(AnimatedImageResult imageRequest, Bitmap.Config config, ImageDecodeOptions imageDecodeOptions) {
        AnimatedDrawableBackend imageInfoSource = createImageInfo(imageRequest);
        AnimatedDrawableBackendAnimationInformation imageInfoProducer = new AnimatedDrawableBackendAnimationInformation(imageInfoSource);
        BitmapFrameCache decoder = createDecoder(imageRequest);

        AnimatedDrawableBackendFrameRenderer encodedProducer = new AnimatedDrawableBackendFrameRenderer(decoder, imageInfoSource, (Boolean) useAnimatedPipeline.get());
        // The Suppliers are cast unchecked. decoderType and bitmapCacheSize must yield Integer and
        // the rest Boolean, or a ClassCastException is thrown.
        int bitmapCacheSizeValue = (Integer) bitmapCacheSize.get();
        BitmapFramePreparationStrategy littleCacheProducer = null;
        BitmapFramePreparer bitmapCacheProducer = null;
        // A size of zero or less leaves both the fixed strategy and the preparer null.
        if (bitmapCacheSizeValue > 0) {
            littleCacheProducer = new FixedNumberBitmapFramePreparationStrategy(bitmapCacheSizeValue);
            bitmapCacheProducer = createBitmapMemoryCache(encodedProducer, config);
        }
        BitmapFramePreparationStrategy encodedCacheProducer = littleCacheProducer;
        // The balanced strategy replaces any fixed one. The preparer still depends only on the
        // cache size.
        if ((Boolean) useAnimatedPipeline.get()) {
            encodedCacheProducer = new FrameLoaderStrategy(imageRequest.getSource(), imageInfoProducer, encodedProducer,
                    new FrameLoaderFactory(imagePipelineConfig, (Integer) maxBitmapWidth.get(), (Integer) maxBitmapHeight.get()),
                    (Boolean) decodeOptionsFlag.get());
        }

        return AnimationBackendDelegateWithInactivityCheck.createForBackend(
                new BitmapAnimationBackend(imagePipelineConfig, decoder, imageInfoProducer, encodedProducer,
                        (Boolean) useAnimatedPipeline.get(), encodedCacheProducer, bitmapCacheProducer, null),
                platformBitmapFactory, scheduledExecutor);
    }

    private BitmapFrameCache createDecoder(AnimatedImageResult imageRequest) {
        // Values 1 and 2 both use FrescoFrameCache and differ only in the flag passed. Value 3
        // uses KeepLastFrameCache, and any other value falls back to NoOpCache.
        switch ((Integer) decoderType.get()) {
            case 1:
                return new FrescoFrameCache(createEncodedCacheKeyFactory(imageRequest), true);
            case 2:
                return new FrescoFrameCache(createEncodedCacheKeyFactory(imageRequest), false);
            case 3:
                return new KeepLastFrameCache();
            default:
                return new NoOpCache();
        }
    }

    private BitmapFramePreparer createBitmapMemoryCache(BitmapFrameRenderer producerFactory, Bitmap.Config bitmapConfig) {
        // A null config falls back to ARGB_8888.
        return new DefaultBitmapFramePreparer(imagePipelineConfig,
                producerFactory,
                (bitmapConfig == null) ? Bitmap.Config.ARGB_8888 : bitmapConfig,
                executor);
    }

    @Override
    public boolean supportsImageType(CloseableImage imageRequest) {
        return imageRequest instanceof CloseableAnimatedImage;
    }

    @Override
    public Drawable createDrawable(CloseableImage imageRequest) {
        // Returns null for anything supportsImageType rejects.
        if (!supportsImageType(imageRequest)) {
            return null;
        }
        CloseableAnimatedImage request = (CloseableAnimatedImage) imageRequest;
        AnimatedImage either = request.getImage();

        // A missing image result throws in checkNotNull. A missing image only makes the bitmap
        // config null, and decode options are always null here.
        AnimationBackend producerSequence = createProducerSequence(
                (AnimatedImageResult) Preconditions.checkNotNull(request.getImageResult()),
                (either != null) ? either.getAnimatedBitmapConfig() : null, null);
        return (Boolean) useDrawableWrapper.get() ? new KAnimatedDrawable2(producerSequence) : new AnimatedDrawable2(producerSequence);
    }
}
