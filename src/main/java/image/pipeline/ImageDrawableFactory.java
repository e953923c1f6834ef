package image.pipeline;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import animated.AnimatedBackend;
import animated.AnimatedImage;
import animated.AnimatedImageResult;

import backend.AnimationBackend;
import backend.ScheduledBackendDelegate;

import cache.EncodedCacheFactory;

import caching.FrameCacheKey;
import caching.LastFrameCache;
import caching.NoOpFrameCache;
import caching.SharedFrameCache;

import common.Preconditions;
import common.Supplier;
import common.Suppliers;

import config.ImagePipelineConfig;

import drawable.AnimatedDrawable;
import drawable.WrappedAnimatedDrawable;

import factory.DrawableFactory;

import frames.BitmapAnimationBackend;
import frames.BitmapFrameCache;
import frames.BitmapFrameRenderer;

import image.AnimatedDecodedImage;
import image.DecodedImage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import loading.FrameLoaderFactory;

import options.ImageDecodeOptions;

import platform.PlatformBitmapFactory;

import preparation.BalancedPreparationStrategy;
import preparation.DefaultFramePreparer;
import preparation.FixedFramesPreparationStrategy;
import preparation.FramePreparationStrategy;
import preparation.FramePreparer;

import render.BackendFrameInfo;
import render.BackendFrameRenderer;

import support.AnimatedBackendProvider;
import support.AnimatedFrameCache;

/**
 * Builds drawables only for AnimatedDecodedImage. Every setting is pulled from its Supplier on
 * each build, so a changed value affects only drawables created later.
 */
public class ImageDrawableFactory implements DrawableFactory {
    private final AnimatedBackendProvider bitmapSource;
    private final ScheduledExecutorService scheduledExecutor;
    private final ExecutorService executor;
    private final PlatformBitmapFactory platformBitmapFactory;
    private final ImagePipelineConfig imagePipelineConfig;
    private final EncodedCacheFactory encodedCacheFactory;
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
    public ImageDrawableFactory(AnimatedBackendProvider bitmapSource, ScheduledExecutorService scheduledExecutor,
                                ExecutorService executor, PlatformBitmapFactory platformBitmapFactory,
                                ImagePipelineConfig imagePipelineConfig,
                                EncodedCacheFactory encodedCacheFactory,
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
        // Suppliers.DEFAULT_FLAG.
        this.useDrawableWrapper = Suppliers.DEFAULT_FLAG;
    }

    private AnimatedBackend createImageInfo(AnimatedImageResult imageRequest) {
        AnimatedImage encodedEntry = imageRequest.getImage();
        Rect bounds = new Rect(0, 0, encodedEntry.getWidth(), encodedEntry.getHeight());
        return bitmapSource.create(imageRequest, bounds);
    }

    private AnimatedFrameCache createEncodedCacheKeyFactory(AnimatedImageResult imageRequest) {
        // Frames are cached under the result's hashCode plus the decodeAnimated flag, so each flag
        // value keys a separate cache.
        return new AnimatedFrameCache(
                new FrameCacheKey(imageRequest.hashCode(), (Boolean) decodeAnimated.get()),
                encodedCacheFactory
        );
    }

    private AnimationBackend createProducerSequence(AnimatedImageResult imageRequest, Bitmap.Config config, ImageDecodeOptions imageDecodeOptions) {
        AnimatedBackend imageInfoSource = createImageInfo(imageRequest);
        BackendFrameInfo imageInfoProducer = new BackendFrameInfo(imageInfoSource);
        BitmapFrameCache decoder = createDecoder(imageRequest);

        BackendFrameRenderer encodedProducer = new BackendFrameRenderer(decoder, imageInfoSource, (Boolean) useAnimatedPipeline.get());
        // The Suppliers are cast unchecked. decoderType and bitmapCacheSize must yield Integer and
        // the rest Boolean, or a ClassCastException is thrown.
        int bitmapCacheSizeValue = (Integer) bitmapCacheSize.get();
        FramePreparationStrategy littleCacheProducer = null;
        FramePreparer bitmapCacheProducer = null;
        // A size of zero or less leaves both the fixed strategy and the preparer null.
        if (bitmapCacheSizeValue > 0) {
            littleCacheProducer = new FixedFramesPreparationStrategy(bitmapCacheSizeValue);
            bitmapCacheProducer = createBitmapMemoryCache(encodedProducer, config);
        }
        FramePreparationStrategy encodedCacheProducer = littleCacheProducer;
        // The balanced strategy replaces any fixed one. The preparer still depends only on the
        // cache size.
        if ((Boolean) useAnimatedPipeline.get()) {
            encodedCacheProducer = new BalancedPreparationStrategy(imageRequest.getSource(), imageInfoProducer, encodedProducer,
                    new FrameLoaderFactory(imagePipelineConfig, (Integer) maxBitmapWidth.get(), (Integer) maxBitmapHeight.get()),
                    (Boolean) decodeOptionsFlag.get());
        }

        return ScheduledBackendDelegate.wrap(
                new BitmapAnimationBackend(imagePipelineConfig, decoder, imageInfoProducer, encodedProducer,
                        (Boolean) useAnimatedPipeline.get(), encodedCacheProducer, bitmapCacheProducer, null),
                platformBitmapFactory, scheduledExecutor);
    }

    private BitmapFrameCache createDecoder(AnimatedImageResult imageRequest) {
        // Values 1 and 2 both use SharedFrameCache and differ only in the flag passed. Value 3
        // uses LastFrameCache, and any other value falls back to NoOpFrameCache.
        switch ((Integer) decoderType.get()) {
            case 1:
                return new SharedFrameCache(createEncodedCacheKeyFactory(imageRequest), true);
            case 2:
                return new SharedFrameCache(createEncodedCacheKeyFactory(imageRequest), false);
            case 3:
                return new LastFrameCache();
            default:
                return new NoOpFrameCache();
        }
    }

    private FramePreparer createBitmapMemoryCache(BitmapFrameRenderer producerFactory, Bitmap.Config bitmapConfig) {
        // A null config falls back to ARGB_8888.
        return new DefaultFramePreparer(imagePipelineConfig,
                producerFactory,
                (bitmapConfig == null) ? Bitmap.Config.ARGB_8888 : bitmapConfig,
                executor);
    }

    @Override
    public boolean canHandle(DecodedImage imageRequest) {
        return imageRequest instanceof AnimatedDecodedImage;
    }

    @Override
    public Drawable createDrawable(DecodedImage imageRequest) {
        // Returns null for anything canHandle rejects.
        if (!canHandle(imageRequest)) {
            return null;
        }
        AnimatedDecodedImage request = (AnimatedDecodedImage) imageRequest;
        AnimatedImage either = request.getImage();

        // A missing image result throws in checkNotNull. A missing image only makes the bitmap
        // config null, and decode options are always null here.
        AnimationBackend producerSequence = createProducerSequence(
                (AnimatedImageResult) Preconditions.checkNotNull(request.getImageResult()),
                (either != null) ? either.getBitmapConfig() : null, null);
        return (Boolean) useDrawableWrapper.get() ? new WrappedAnimatedDrawable(producerSequence) : new AnimatedDrawable(producerSequence);
    }
}
