package us.belberen.angolamaps;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

	/**
	 * Only the decode format is set; every other builder setting is left as it was.
	 */
	@Override
	public final void a(f_2 pBuilder) {
		// Prefer 32-bit ARGB bitmaps
		pBuilder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
