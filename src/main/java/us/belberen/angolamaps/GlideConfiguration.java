/*
 * Glide module that asks Glide to decode images as 32-bit ARGB_8888 bitmaps rather than its
 * default format, and adds no components of its own.
 */
package us.belberen.angolamaps;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

	@Override
	public final void applyOptions(Context pContext, GlideBuilder pBuilder) {
		// Prefer 32-bit ARGB bitmaps
		pBuilder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Registers nothing, so Glide keeps only its default loaders and decoders.
	 */
	@Override
	public void registerComponents(Context pContext, Glide pGlide) {
	}
}
