/*
 * Frame handed with each prestart callback; PrestartValidator passes none yet, so it has no
 * members.
 */
package com.cytalin.face.livenessdetectorsdk.prestartvalidator.datatype;

public class PrestartDetectionFrame {
}
