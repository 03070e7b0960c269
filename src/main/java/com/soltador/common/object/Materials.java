package com.soltador.common.object;

import com.soltador.common.R;

/**
 * Machine casing materials for the thermal growth calculation. Each has its linear thermal
 * expansion factor (per degree Celsius) and the string shown for it. Materials are stored by their
 * constant name; NONE (first, left out of the pick lists) means no material is chosen yet.
 */
public enum Materials {
    NONE(0.0, R.string.material_none),
    CAST_IRON(0.0000105, R.string.material_cast_iron),
    STEEL(0.000011, R.string.material_steel),
    STAINLESS_STEEL(0.000016, R.string.material_stainless_steel),
    BRONZE(0.000018, R.string.material_bronze),
    ALUMINIUM(0.000023, R.string.material_aluminium);

    private final double factor;
    private final int stringRes;

    Materials(double factor, int stringRes) {
        this.factor = factor;
        this.stringRes = stringRes;
    }

    public double getFactor() {
        return factor;
    }

    public int getStringRes() {
        return stringRes;
    }
}
