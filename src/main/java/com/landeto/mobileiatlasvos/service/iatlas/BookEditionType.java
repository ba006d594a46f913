/*
 * Three edition kinds; BookVO keeps its edition type as a plain String.
 */
package com.landeto.mobileiatlasvos.service.iatlas;

public enum BookEditionType {

    STUDENT, TEACHER, UNKNOWN;

}
