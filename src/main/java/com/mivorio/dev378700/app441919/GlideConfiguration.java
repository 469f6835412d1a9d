package com.mivorio.dev378700.app441919;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Prefer ARGB_8888 over RGB_565
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
