/*
 * Declares an empty class with no fields or methods.
 */
package com.symeren.agent;

public class DataBindingTriggerClass {}
