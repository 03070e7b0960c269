/*
 * Deprecated Report variant that adds a second as-found result, a second as-corrected result, and
 * an id for each. Its only added behaviour is Parcel handling: the four extra values are appended
 * after the Report state, and the Parcel constructor reads them back in the same order.
 */
package com.soltador.objects;

import android.os.Parcel;
import android.os.Parcelable;

@Deprecated
public class TrainReport extends com.soltador.objects.Report {

    /**
     * As found ids
     */
    private IMeasurementResult resultAsFound2;
    private long asFoundId2;

    /**
     * As corrected ids
     */
    private IMeasurementResult resultAsCorrected2;
    private long asCorrectedId2;

    /**
     * Implicitly runs Report's no-argument constructor, so the Report defaults apply.
     */
    public TrainReport() {
    }

    public TrainReport(Parcel parcel) {
        super(parcel);
        // Each result is read with MeasurementResult's class loader and cast to
        // IMeasurementResult.
        setResultAsFound2((IMeasurementResult) parcel.readParcelable(MeasurementResult.class.getClassLoader()));
        setResultAsCorrected2((IMeasurementResult) parcel.readParcelable(MeasurementResult.class.getClassLoader()));
        setAsFoundId2(parcel.readLong());
        setAsCorrectedId2(parcel.readLong());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order: Report state, found result, corrected result, found id, corrected id. This must
        // match the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(resultAsFound2, flags);
        dest.writeParcelable(resultAsCorrected2, flags);
        dest.writeLong(asFoundId2);
        dest.writeLong(asCorrectedId2);
    }

    public long getAsFoundId2() {
        return asFoundId2;
    }

    public void setAsFoundId2(long asFoundId) {
        this.asFoundId2 = asFoundId;
    }

    public long getAsCorrectedId2() {
        return asCorrectedId2;
    }

    public void setAsCorrectedId2(long asCorrectedId) {
        this.asCorrectedId2 = asCorrectedId;
    }

    public IMeasurementResult getResultAsCorrected2() {
        return resultAsCorrected2;
    }

    public void setResultAsCorrected2(IMeasurementResult resultAsCorrected) {
        this.resultAsCorrected2 = resultAsCorrected;
    }

    public IMeasurementResult getResultAsFound2() {
        return resultAsFound2;
    }

    public void setResultAsFound2(IMeasurementResult resultAsFound) {
        this.resultAsFound2 = resultAsFound;
    }

    public static final Parcelable.Creator<TrainReport> CREATOR = new Parcelable.Creator<TrainReport>() {

        @Override
        public TrainReport createFromParcel(Parcel parcel) {
            return new TrainReport(parcel);
        }

        @Override
        public TrainReport[] newArray(int size) {
            return new TrainReport[size];
        }
    };

}
