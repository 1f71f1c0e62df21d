package com.dalroren.hisn.almuslim.kamilan;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements a {
    @Override
    public final void a(final GlideBuilder builder) {
        // Prefers ARGB_8888 decoding, four bytes per pixel, over smaller formats.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
