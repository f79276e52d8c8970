/*
 * Declares no methods; PremiumChecker takes one in its constructor.
 */
package com.brametec.racingtester.d;

public interface Callback {
}
