/*
 * Carries the exception and the token of a failed authorization as a plain event payload.
 */
package ru.prinoto.stickman.share.events;

public class FailedAuthEvent {
    public Exception exception;
    public String token;

    public FailedAuthEvent(Exception exception, String token) {
        this.exception = exception;
        this.token = token;
    }
}
