package com.vellevo.recarga.entities;

/**
 * State of the user's security PIN. A state the app does not know reads as null.
 */
public class PINState {

    public enum State {
        ACTIVATED,
        DEACTIVATED,
        BLOCKED
    }

    private State state;

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }
}
