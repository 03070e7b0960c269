/*
 * Deprecated Machine variant that adds a bolt count and a flange diameter, marked in metres. Both
 * start at 6 and 0.1 through their initializers and again through defaultValues. In a Parcel they
 * follow the Machine state.
 */
package com.soltador.objects;

import android.os.Parcel;
import android.os.Parcelable;

@Deprecated
public class VerticalMachine extends com.soltador.objects.Machine {

    private int nrOfBolts = 6;
    private double flangeDiameter = 0.1; //m

    public VerticalMachine() {
        defaultValues();
    }

    public VerticalMachine(Parcel parcel) {
        super(parcel);
        this.nrOfBolts = parcel.readInt();
        this.flangeDiameter = parcel.readDouble();
    }

    /**
     * Resets the Machine defaults first, then the two added fields, so one call restores both.
     */
    @Override
    protected void defaultValues() {
        super.defaultValues();
        nrOfBolts = 6;
        flangeDiameter = 0.1;
    }

    public double getFlangeDiameter() {
        return flangeDiameter;
    }

    public void setFlangeDiameter(double flangeDiameter) {
        this.flangeDiameter = flangeDiameter;
    }

    public int getNrOfBolts() {
        return nrOfBolts;
    }

    public void setNrOfBolts(int nrOfBolts) {
        this.nrOfBolts = nrOfBolts;
    }

    /**
     * Writes after Machine's state in the order the Parcel constructor reads: bolt count, then
     * diameter.
     */
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeInt(this.nrOfBolts);
        parcel.writeDouble(this.flangeDiameter);
    }

    public static Parcelable.Creator<VerticalMachine> CREATOR = new Parcelable.Creator<VerticalMachine>() {

        @Override
        public VerticalMachine createFromParcel(Parcel parcel) {
            return new VerticalMachine(parcel);
        }

        @Override
        public VerticalMachine[] newArray(int size) {
            return new VerticalMachine[size];
        }
    };

}
