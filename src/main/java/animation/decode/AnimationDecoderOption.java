/*
 * Defines four Glide memory options, one per animated format, that a load can set to true to skip
 * that format's decoder. Each key string is the option's identity inside Glide's Options, so the
 * same key must be used wherever the option is read or set.
 */
package animation.decode;

import com.bumptech.glide.load.Option;

/**
 * The options that turn each animated image decoder off; every one is false (enabled) by default.
 */
public final class AnimationDecoderOption {
    public static final Option<Boolean> DISABLE_WEBP_DECODER =
            Option.memory("animation.decode.AnimationDecoderOption.DISABLE_WEBP_DECODER", false);
    public static final Option<Boolean> DISABLE_APNG_DECODER =
            Option.memory("animation.decode.AnimationDecoderOption.DISABLE_APNG_DECODER", false);
    public static final Option<Boolean> DISABLE_GIF_DECODER =
            Option.memory("animation.decode.AnimationDecoderOption.DISABLE_GIF_DECODER", false);
    public static final Option<Boolean> DISABLE_AVIF_DECODER =
            Option.memory("animation.decode.AnimationDecoderOption.DISABLE_AVIF_DECODER", false);

    /**
     * Private constructor, because the class only holds constants.
     */
    private AnimationDecoderOption() {
    }
}
