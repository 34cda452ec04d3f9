package com.norrino.applicationactivity;

public final class R {
    private R() {}
}
