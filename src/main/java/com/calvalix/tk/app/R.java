package com.calvalix.tk.app;

public final class R {

    private R() {}
}
