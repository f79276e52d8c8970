/*
 * Thrown by GpsTracker.start when the device has no GPS provider.
 */
package com.brametec.racingtester.gps.exceptions;

public class GpsUnavailableException extends Exception {
}
