package com.soltador.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The company a report is made for: its name, the operator and the file name of its logo.
 */
public class Company implements Parcelable {

    private String company;
    private String operator;
    private String logoFilename;

    public Company() {
    }

    public Company(String company, String operator) {
        this(company, operator, null);
    }

    public Company(String company, String operator, String logoFilename) {
        this.company = company;
        this.operator = operator;
        this.logoFilename = logoFilename;
    }

    protected Company(Parcel parcel) {
        company = parcel.readString();
        operator = parcel.readString();
        logoFilename = parcel.readString();
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getLogoFilename() {
        return logoFilename;
    }

    public void setLogoFilename(String logoFilename) {
        this.logoFilename = logoFilename;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(company);
        dest.writeString(operator);
        dest.writeString(logoFilename);
    }

    public static final Parcelable.Creator<Company> CREATOR = new Parcelable.Creator<Company>() {
        @Override
        public Company createFromParcel(Parcel parcel) {
            return new Company(parcel);
        }

        @Override
        public Company[] newArray(int size) {
            return new Company[size];
        }
    };
}
