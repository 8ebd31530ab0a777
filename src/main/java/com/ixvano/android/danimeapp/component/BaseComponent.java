/*
 * Abstract base that holds no state and has one empty constructor.
 */
package com.ixvano.android.danimeapp.component;

public abstract class BaseComponent {

    public BaseComponent() {
        // no-operation
    }
}
