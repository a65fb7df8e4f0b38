package com.quasavex.androidcontextprovider;

public final class R {

    private R() {}
}
