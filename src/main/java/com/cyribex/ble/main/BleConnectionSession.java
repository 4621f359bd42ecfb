/*
 * Tracks the current connection attempt as a generation number paired with an owner object, so a
 * check carrying an older generation or a different owner fails. begin starts an attempt with no
 * owner, attach binds one, and end or cancelActive clears both.
 */
package com.cyribex.ble.main;

final class BleConnectionSession {
    private int _nextGeneration;
    private int _activeGeneration;
    private Object _activeOwner;

    int begin() {
        _nextGeneration++;
        _activeGeneration = _nextGeneration;
        _activeOwner = null;
        return _activeGeneration;
    }

    boolean attach(int generation, Object owner) {
        // Fails once a later begin or cancelActive has replaced this generation.
        if (generation != _activeGeneration || owner == null) {
            return false;
        }

        _activeOwner = owner;
        return true;
    }

    int currentGeneration() {
        return _activeGeneration;
    }

    boolean isCurrent(int generation, Object owner) {
        // Zero marks no active attempt, so after cancelActive this is false for every generation.
        return generation != 0
            && generation == _activeGeneration
            && owner != null
            && owner == _activeOwner;
    }

    boolean end(int generation, Object owner) {
        if (!isCurrent(generation, owner)) {
            return false;
        }

        cancelActive();

        return true;
    }

    void cancelActive() {
        _activeGeneration = 0;
        _activeOwner = null;
    }
}
