/*
 * Thrown by GpsTracker.start when a GPS provider exists but is disabled.
 */
package com.brametec.racingtester.gps.exceptions;

public class GpsDisabledException extends Exception {
}
