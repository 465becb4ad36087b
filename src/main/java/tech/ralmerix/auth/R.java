package tech.ralmerix.auth;

public final class R {
    private R() {}
}
