package org.obravia.r2diag;

public final class R {
    private R() {}
}
