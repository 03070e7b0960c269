/*
 * Holds the alignment targets, tolerances, lengths and diameter of one coupling that belongs to
 * the machine named by machineUuid, and moves them between a database Cursor, ContentValues and a
 * Parcel. The Cursor, Parcel and full constructors fill fields through the setters. Every
 * constructor applies setToleranceRpm after the angle and offset tolerances, so a known RPM range
 * replaces those two values with its preset. writeToParcel and the Parcel constructor handle the
 * superclass part first and then the same fourteen fields in the same order, so a field added to
 * one must be added to the other at the same position.
 */
package com.soltador.train.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.soltador.objects.OrmObject;
import com.soltador.utilities.Log;

public class MachineCoupling extends OrmObject implements Parcelable {

    @Override
	public int describeContents() {
		return 0;
	}
    
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Superclass state goes first because the Parcel constructor calls super(parcel) before
		// reading any field below.
		super.writeToParcel(dest, flags);
		Log.d(MACHINE_COUPLING, "writeToParcel " + targetHorizontalOffset);
		// Each write type must match the read in MachineCoupling(Parcel); writing toleranceIndex
		// with anything but writeInt would shift every later read.
		dest.writeLong(this._id);
		dest.writeDouble(this.diameter);
		dest.writeDouble(this.lengthMUToC);
		dest.writeDouble(this.lengthSUToC);	
		dest.writeString(this.name);		
		dest.writeDouble(this.targetHorizontalAngle);
		dest.writeDouble(this.targetHorizontalOffset);
		dest.writeDouble(this.targetVerticalAngle);
		dest.writeDouble(this.targetVerticalOffset);
		dest.writeDouble(this.toleranceAngle);
		dest.writeInt(this.toleranceIndex);
		dest.writeDouble(this.toleranceOffset);
		dest.writeString(this.toleranceRpm);
		dest.writeString(this.machineUuid);		
	}

    /**
     * Android rebuilds couplings from a Parcel through this field, for example when MachineTrain
     * reads its coupling list with readList and this class's loader.
     */
    public static final Parcelable.Creator<MachineCoupling> CREATOR = new Parcelable.Creator<MachineCoupling>() {
        @Override
		public MachineCoupling createFromParcel(Parcel parcel) {
            return new MachineCoupling(parcel);
        }

        @Override
		public MachineCoupling[] newArray(int size) {
            return new MachineCoupling[size];
        }
    };

    private long _id;
    private double targetHorizontalAngle;
    private double targetHorizontalOffset;
    private double targetVerticalAngle;
    private double targetVerticalOffset;    
    private double toleranceAngle;
    private int toleranceIndex;
    private double toleranceOffset;
    private String toleranceRpm; // RPM range of this coupling, e.g. "1000-2000"
    private double lengthSUToC; // distance from this coupling to the stationary unit
    private double lengthMUToC; // distance from this coupling to the moving unit
    private double diameter;
    private String name;
    
    /**
     * Set from the constructor argument, Cursor column or Parcel; getValues stores it only when it
     * is non-empty.
     */
    private String machineUuid;
    
    /**
     * Starts from defaultValues, so a new coupling has diameter and both lengths 0.1 and the
     * 1000-2000 RPM tolerances, while the targets stay 0.0, id 0, and name and machineUuid null.
     */
    public MachineCoupling() {
    	defaultValues();
    }    
    /**
     * Same defaults as the no-argument constructor, with the owning machine also set.
     */
    public MachineCoupling(String machineUuid) {
    	defaultValues();
    	setMachineUuid(machineUuid);
    }    
    
    /**
     * Used by the short constructors; it writes fields directly, so only toleranceRpm passes
     * through a setter and its presets.
     */
    private void defaultValues() 
    {
        this.diameter = 0.1;
        this.lengthMUToC = 0.1;
        this.lengthSUToC = 0.1;
        this.toleranceAngle = 0.001;
        this.toleranceIndex = 1;
        this.toleranceOffset = 0.00013;
        // Set through setToleranceRpm, so angle and offset take the 1000-2000 preset (0.0008 and
        // 0.0001) instead of the values above.
        setToleranceRpm("1000-2000");  
    }
    
    /**
     * Takes lengthSUToC first and lengthMUToC second, the reverse of the order in the full
     * constructor; MachineTrain.newTrain passes 0.1 for both.
     */
    public MachineCoupling(double lengthSUToC, double lengthMUToC) {
    	defaultValues();
        this.setLengthSUToC(lengthSUToC);
        this.setLengthMUToC(lengthMUToC);
    }
    
    /**
     * Does not call defaultValues, so every field comes from the arguments. Passing toleranceRpm
     * "2000-3000" with toleranceAngle 0.002 ends with toleranceAngle 0.0007 and toleranceOffset
     * 7e-05; an RPM string outside the six presets keeps the given angle and offset. toleranceRpm
     * must not be null, because setToleranceRpm calls equalsIgnoreCase on it.
     */
    public MachineCoupling(long id, double diameter, double lengthMUToC, double lengthSUToC, String name, double targetHorizontalAngle, double targetHorizontalOffset, double targetVerticalAngle, double targetVerticalOffset ,double toleranceAngle, int toleranceIndex, double toleranceOffset, String toleranceRpm, String machineUuid) {
        this.setId(id);        
        this.setDiameter(diameter);
        this.setLengthMUToC(lengthMUToC);
        this.setLengthSUToC(lengthSUToC);     
        this.setName(name);
        this.setTargetHorizontalAngle(targetHorizontalAngle);
        Log.d(MACHINE_COUPLING, " targetHorizontalOffset " + targetHorizontalOffset);
        this.setTargetHorizontalOffset(targetHorizontalOffset);
        this.setTargetVerticalAngle(targetVerticalAngle);
        this.setTargetVerticalOffset(targetVerticalOffset);
        this.setToleranceAngle(toleranceAngle);
        this.setToleranceIndex(toleranceIndex);
        this.setToleranceOffset(toleranceOffset);
        this.setToleranceRpm(toleranceRpm);
        this.setMachineUuid(machineUuid);
    }

    /**
     * The cursor must already sit on a row. Only columns the cursor has are read, since
     * getColumnIndex returns -1 for a missing one. A missing column leaves that field at its Java
     * default (0, 0.0 or null), because defaultValues is not called here. Stored toleranceAngle
     * and toleranceOffset are kept only when the toleranceRpm column is absent or holds no preset.
     */
    public MachineCoupling(Cursor c) {
        super(c);
        int idx;

        idx = c.getColumnIndex("_id");
        if (idx > -1) {
            this.setId(c.getLong(idx));
        }
        idx = c.getColumnIndex("diameter");
        if (idx > -1) {
            this.setDiameter(c.getDouble(idx));
        }
        idx = c.getColumnIndex("lengthMUToC");
        if (idx > -1) {
            this.setLengthMUToC(c.getDouble(idx));
        }
        idx = c.getColumnIndex("lengthSUToC");
        if (idx > -1) {
            this.setLengthSUToC(c.getDouble(idx));
        }
        idx = c.getColumnIndex("name");
        if (idx > -1) {
            this.setName(c.getString(idx));
        }
        idx = c.getColumnIndex("targetHorizontalAngle");
        if (idx > -1) {
            this.setTargetHorizontalAngle(c.getDouble(idx));
        }
        idx = c.getColumnIndex("targetHorizontalOffset");
        if (idx > -1) {
            Log.d(MACHINE_COUPLING, " targetHorizontalOffsetIndex >1");
            this.setTargetHorizontalOffset(c.getDouble(idx));
        }
        idx = c.getColumnIndex("targetVerticalAngle");
        if (idx > -1) {
            this.setTargetVerticalAngle(c.getDouble(idx));
        }
        idx = c.getColumnIndex("targetVerticalOffset");
        if (idx > -1) {
            this.setTargetVerticalOffset(c.getDouble(idx));
        }
        idx = c.getColumnIndex("toleranceAngle");
        if (idx > -1) {
            this.setToleranceAngle(c.getDouble(idx));
        }
        idx = c.getColumnIndex("toleranceOffset");
        if (idx > -1) {
            this.setToleranceOffset(c.getDouble(idx));
        }
        idx = c.getColumnIndex("toleranceIndex");
        if (idx > -1) {
            this.setToleranceIndex(c.getInt(idx));
        }
        idx = c.getColumnIndex("toleranceRpm");
        if (idx > -1) {
            this.setToleranceRpm(c.getString(idx));
        }
        idx = c.getColumnIndex("machineUuid");
        if (idx > -1) {
            this.setMachineUuid(c.getString(idx));
        }
    }
    /**
     * Reads back exactly what writeToParcel wrote, superclass part first; defaultValues is not
     * called, so every field comes from the stream.
     */
    public MachineCoupling(Parcel parcel) {
    	super(parcel); 
    	Log.d(MACHINE_COUPLING, "MachineCoupling Parceling");
		this.setId(parcel.readLong());
		this.setDiameter(parcel.readDouble());
		this.setLengthMUToC(parcel.readDouble());
		this.setLengthSUToC(parcel.readDouble());
		this.setName(parcel.readString());
		this.setTargetHorizontalAngle(parcel.readDouble());
		this.setTargetHorizontalOffset(parcel.readDouble());
		this.setTargetVerticalAngle(parcel.readDouble());
		this.setTargetVerticalOffset(parcel.readDouble());
		this.setToleranceAngle(parcel.readDouble());
		this.setToleranceIndex(parcel.readInt());
		this.setToleranceOffset(parcel.readDouble());
		this.setToleranceRpm(parcel.readString());
		this.setMachineUuid(parcel.readString());
    }

    public long getId() {
        return _id;
    }

    public void setId(long id) {
        this._id = id;
    }
   
    public double getDiameter() {
		return diameter;
	}

	public void setDiameter(double diameter) {
		this.diameter = diameter;
	}

	public double getLengthMUToC() {
		return lengthMUToC;
	}

	public void setLengthMUToC(double lengthMUToC) {
		this.lengthMUToC = lengthMUToC;
	}

	public double getLengthSUToC() {
		return lengthSUToC;
	}

	public void setLengthSUToC(double lengthSUToC) {
		this.lengthSUToC = lengthSUToC;
	}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
        
    public double getTargetHorizontalAngle() {
        return targetHorizontalAngle;
    }

    public void setTargetHorizontalAngle(double targetHorizontalAngle) {
        this.targetHorizontalAngle = targetHorizontalAngle;
    }

    public double getTargetHorizontalOffset()
    {
    	return targetHorizontalOffset;
    }
    
    public void setTargetHorizontalOffset(double targetHorizontalOffset)
    {
    	Log.d(MACHINE_COUPLING, " setTargetHorizontalOffset " + targetHorizontalOffset);
     	this.targetHorizontalOffset = targetHorizontalOffset;
    }
    
    public double getTargetVerticalAngle() {
        return targetVerticalAngle;
    }

    public void setTargetVerticalAngle(double targetVerticalAngle) {
        this.targetVerticalAngle = targetVerticalAngle;
    }
    
    public double getTargetVerticalOffset()
    {
    	return targetVerticalOffset;
    }
    
    public void setTargetVerticalOffset(double targetVerticalOffset)
    {
    	this.targetVerticalOffset = targetVerticalOffset;
    }    

	public double getToleranceAngle() {
    	Log.d("Testing_Tolerances", "getAngle  = " + this.toleranceAngle);
		return toleranceAngle;
	}

	public void setToleranceAngle(double toleranceAngle) {
    	Log.d("Testing_Tolerances", "setAngle  = " + toleranceAngle);
		this.toleranceAngle = toleranceAngle;
	}

	public int getToleranceIndex() {
		return toleranceIndex;
	}

	public void setToleranceIndex(int toleranceIndex) {
		this.toleranceIndex = toleranceIndex;
	}

	public double getToleranceOffset() {
		return toleranceOffset;
	}

	public void setToleranceOffset(double toleranceOffset) {
		this.toleranceOffset = toleranceOffset;
	}
	
	public String getToleranceRpm()
	{
		return toleranceRpm;
	}
	
	// Known RPM ranges also set the matching preset angle and offset tolerances
	public void setToleranceRpm(String toleranceRpm)
	{
    	Log.d("Testing_Tolerances", "settoleranceRpm()  = " + toleranceRpm);

    	// Faster ranges get tighter presets, from angle 0.001 and offset 0.00013 at 0000-1000 down
    	// to 0.0004 and 3e-05 at 5000-6000. Any other string, including an empty one, leaves both
    	// tolerances unchanged. A null argument throws NullPointerException here.
    	if(toleranceRpm.equalsIgnoreCase("0000-1000"))	
    	{
    		setToleranceAngle(0.001);
    		setToleranceOffset(0.00013);
    		
    	} else if(toleranceRpm.equalsIgnoreCase("1000-2000")) 
    	{
    		setToleranceAngle(0.0008);
    		setToleranceOffset(0.0001);
    		
    	} else if(toleranceRpm.equalsIgnoreCase("2000-3000")) 
    	{
    		setToleranceAngle(0.0007);
    		setToleranceOffset(7e-05);
    		
    	} else if(toleranceRpm.equalsIgnoreCase("3000-4000")) 
    	{
    		setToleranceAngle(0.0006);
    		setToleranceOffset(4e-05);
    		
    	}  else if(toleranceRpm.equalsIgnoreCase("4000-5000")) 
    	{
    		setToleranceAngle(0.0005);
    		setToleranceOffset(3e-05);
    		
    	}  else if(toleranceRpm.equalsIgnoreCase("5000-6000")) 
    	{
    		setToleranceAngle(0.0004);
    		setToleranceOffset(3e-05);
    		
    	}
		// Stored whether or not it matched a preset, so getToleranceRpm returns the string as
		// given.
		this.toleranceRpm = toleranceRpm;
	}

	public String getMachineUuid() {
		return machineUuid;
	}

	public void setMachineUuid(String machineUuid) {
		this.machineUuid = machineUuid;
	}

	/**
	 * Adds this coupling's columns to the superclass values under the same names the Cursor
	 * constructor reads. _id is put only when above 0, so a coupling still at the default id 0
	 * writes no _id column. name, toleranceRpm and machineUuid are left out when null or empty.
	 */
	@Override
	public ContentValues getValues() {
		ContentValues values = super.getValues();
		if(this._id > 0){
			values.put("_id",this._id);
		}
		if(this.diameter != Double.NaN){
			values.put("diameter",this.diameter);
		}
		if(this.lengthMUToC != Double.NaN) {
			values.put("lengthMUToC", this.lengthMUToC);
		}
		if(this.lengthMUToC != Double.NaN) {
			values.put("lengthSUToC", this.lengthSUToC);
		}
		if(name != null) {
			if(!TextUtils.isEmpty(this.name)) {
				values.put("name", this.name);
			}
		}		
		if(this.targetHorizontalAngle != Double.NaN){
			values.put("targetHorizontalAngle",this.targetHorizontalAngle);
		}
		Log.d(MACHINE_COUPLING, "@MachineCoupling @ targetHorizontalOffset != Double.NaN " + this.targetHorizontalOffset);
		if(this.targetHorizontalOffset != Double.NaN){
			Log.d(MACHINE_COUPLING, "@MachineCoupling @ targetHorizontalOffset != Double.NaN inside if " + this.targetHorizontalOffset);
			values.put("targetHorizontalOffset",this.targetHorizontalOffset);
		}
		if(this.targetVerticalAngle != Double.NaN){
			values.put("targetVerticalAngle",this.targetVerticalAngle);
		}
		if(this.targetVerticalOffset != Double.NaN){
			values.put("targetVerticalOffset",this.targetVerticalOffset);
		}
		if(this.toleranceAngle != Double.NaN){
			values.put("toleranceAngle",this.toleranceAngle);
		}
		if(this.toleranceOffset != Double.NaN){
			values.put("toleranceOffset",this.toleranceOffset);
		}
		if(this.toleranceIndex != Double.NaN){
			values.put("toleranceIndex",this.toleranceIndex);
		}
		if(toleranceRpm != null){
			if(!TextUtils.isEmpty(this.toleranceRpm)){
				values.put("toleranceRpm",this.toleranceRpm);
			}
		}
		if(machineUuid != null){
			if(!TextUtils.isEmpty(this.machineUuid)){
				values.put("machineUuid",this.machineUuid);
			}
		}
		return values;
	}

	/**
	 * Lists only id, machineUuid and the two lengths, e.g. "MachineCoupling {id: 3, machine: null,
	 * lengthMUToC: 0.1, lengthSUToC: 0.1}".
	 */
	@Override
	public String toString() {
		return "MachineCoupling {id: " + this._id + ", machine: " + this.machineUuid + ", lengthMUToC: " + this.lengthMUToC + ", lengthSUToC: " + this.lengthSUToC + "}"; 
	}

	/**
	 * Log tag "MachineCoupling"; being static, it is set once when the class loads, before any
	 * constructor logs with it.
	 */
	private static final String MACHINE_COUPLING = MachineCoupling.class.getSimpleName();
}
