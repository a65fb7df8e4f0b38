package com.calvalix.tk;

public final class R {

    private R() {}
}
