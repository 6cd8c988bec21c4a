/*
 * STAND-IN, not the real API: see Message.java (JSR-120, javax.wireless.messaging, only the
 * members the game calls).
 */
package javax.wireless.messaging;

/**
 * Stand-in of JSR-120's TextMessage: a message whose payload is text.
 */
public interface TextMessage extends Message {
    void setPayloadText(String data);
}
