package com.bririro.data;

public final class R {
    private R() {}
}
