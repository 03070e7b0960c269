package com.soltador.common.helper;

/**
 * Database helper for the machines of the machine library, held by the machine library activities.
 */
public interface MachineDBHelperInterface {
}
