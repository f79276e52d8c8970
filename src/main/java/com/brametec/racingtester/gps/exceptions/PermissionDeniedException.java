/*
 * Thrown by GpsTracker.start, before any GPS check, when fine location permission is missing.
 */
package com.brametec.racingtester.gps.exceptions;

public class PermissionDeniedException extends Exception {
}
