package com.cymelin.moksaib;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(f_2 builder) {
        // Decoded images prefer 32-bit ARGB pixels.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
