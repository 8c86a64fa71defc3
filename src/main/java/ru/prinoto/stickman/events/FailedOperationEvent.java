package ru.prinoto.stickman.events;

/**
 * EventBus message: a background operation has failed.
 */
public class FailedOperationEvent {

    public final String mMessage;

    public FailedOperationEvent(String message) {
        mMessage = message;
    }
}
