/*
 * Carries the token of a successful authorization as a plain event payload.
 */
package ru.prinoto.stickman.share.events;

public class SuccessfulAuthEvent {
    public String token;

    public SuccessfulAuthEvent(String token) {
        this.token = token;
    }
}
