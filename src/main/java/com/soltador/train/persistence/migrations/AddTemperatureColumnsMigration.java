package com.soltador.train.persistence.migrations;

import com.soltador.persistence.helper.DbMigration;

/**
 * The four machines temperature columns share one default; a change only reaches databases
 * migrated after it, because the value is written into the column definition.
 */
public abstract class AddTemperatureColumnsMigration extends DbMigration {

    /** Typical ambient temperature of 20 deg C, assuming the shaft is approx. at this temp.
    ---> 20 deg C is 293°K
     */

    //Provide Kelvin as "no temperature info" placeholder
    protected static final double DEFAULT_KELVIN = 293;

}
