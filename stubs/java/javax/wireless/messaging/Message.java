/*
 * Stand-in for the Wireless Messaging API (JSR 120), which MicroEmulator
 * lacks: only the members that Bananas calls.
 */
package javax.wireless.messaging;

/**
 * Unlike JSR 120's Message, this declares none of its members, such as getAddress or getTimestamp.
 */
public interface Message {
}
