package com.valvino.intervalometer.helpers;

/**
 * Held by both fragments; none of its members is used yet.
 */
public class Wrapper {
}
