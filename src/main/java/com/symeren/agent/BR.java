/*
 * Holds a single binding ID constant, _all, set to 0.
 */
package com.symeren.agent;

public class BR {
  public static final int _all = 0;
}
