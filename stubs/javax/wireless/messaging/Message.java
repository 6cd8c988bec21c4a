/*
 * STAND-IN, not the real API: the phone's messaging API (JSR-120, javax.wireless.messaging) is
 * supplied by the phone, and no registry serves it; MicroEmulator has none. Only the members the
 * game calls are here, with JSR-120's signatures, so the game compiles against it. A phone's own
 * API replaces these classes at run time.
 */
package javax.wireless.messaging;

/**
 * Stand-in of JSR-120's Message: the message that MessageConnection.send takes.
 */
public interface Message {
}
