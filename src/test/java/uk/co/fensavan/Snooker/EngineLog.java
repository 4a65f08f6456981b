package uk.co.fensavan.Snooker;

/**
 * The calls the engine stand-in (stubs/libSnooker.c) has received, for tests.
 */
final class EngineLog {
    /** Returns the calls received since the last take, each ended by ';', and forgets them. */
    static native String take();
}
