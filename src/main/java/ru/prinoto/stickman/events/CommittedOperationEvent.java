package ru.prinoto.stickman.events;

/**
 * EventBus message: a background operation has finished.
 */
public class CommittedOperationEvent {

    public final String mMessage;

    public CommittedOperationEvent(String message) {
        mMessage = message;
    }
}
