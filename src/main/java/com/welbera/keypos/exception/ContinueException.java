package com.welbera.keypos.exception;

/**
 * Declared by BlueKeypos.execute for a command whose answer is to come in a further exchange;
 * nothing in the code throws it yet.
 */
public class ContinueException extends Exception {
}
