package com.evlevex.agent.model;

/**
 * Three rotation inertia levels, named 0, 50 and 100.
 */
public enum RotateInertia {
    INERTIA_0,
    INERTIA_50,
    INERTIA_100;
}
