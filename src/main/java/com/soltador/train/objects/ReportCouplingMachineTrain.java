/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.soltador.train.objects;

public class ReportCouplingMachineTrain {
}
