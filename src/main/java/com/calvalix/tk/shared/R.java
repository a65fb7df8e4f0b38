package com.calvalix.tk.shared;

public final class R {

    private R() {}
}
