/*
 * Holds no data, so only its type carries meaning to whoever receives it.
 */
package ru.prinoto.stickman.share.events;

public class NoChannelEvent {
    public NoChannelEvent() {
    }
}
