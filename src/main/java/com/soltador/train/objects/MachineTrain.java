/*
 * Describes a machine train as a list of couplings and a list of components on top of the Machine
 * base data. Factory methods build one from each source: a blank train of N couplings, a report
 * cursor, a library cursor, a Parcel or saved SharedPreferences. newTrain builds the fixed shape
 * of N couplings and N + 1 components, and fromPreferences starts from that shape and overwrites
 * names, lengths, tolerances and diameters by index. writeToParcel and the Parcel constructor keep
 * the order superclass, couplings, components.
 */
package com.soltador.train.objects;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.soltador.common.fragment.EditTolerancesFragment;
import com.soltador.objects.Machine;
import com.soltador.utilities.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MachineTrain extends Machine {

	private static final double DEFAULT_LENGTH = 0.1;

	private static final String TAG = MachineTrain.class.getSimpleName();

	public static Parcelable.Creator<MachineTrain> CREATOR = new Parcelable.Creator<MachineTrain>() {

		@Override
		public MachineTrain createFromParcel(Parcel parcel) {
			return MachineTrain.fromParcel(parcel);
		}

		@Override
		public MachineTrain[] newArray(int i) {
			return new MachineTrain[i];
		}
	};
	private List<MachineCoupling> couplings;

	private List<MachineComponent> components;

	/**
	 * This constructor reads no couplings or components from the cursor; the lists are created
	 * empty if still null after super(c).
	 */
	private MachineTrain(Cursor c) {
		super(c);
		if (couplings == null) {
			couplings = new ArrayList<MachineCoupling>();
		}
		if (components == null) {
			components = new ArrayList<MachineComponent>();
		}
	}

	/**
	 * Reads the lists in the order writeToParcel wrote them. Each coupling read back is replaced
	 * by the object ReportCoupling.fromMachineCoupling builds from it. With three couplings, index
	 * 2 gives (char)(2 + 65), so the third is labelled "C".
	 */
	private MachineTrain(Parcel parcel) {
		super(parcel);
		Log.d(TAG, "@MachineTrain parcel");
		List<MachineCoupling> c = new ArrayList<MachineCoupling>();
		parcel.readList(c, MachineCoupling.class.getClassLoader());
		// Couplings are named "A", "B", "C", ... by position
		for (int i = 0; i < c.size(); i++) {
			c.set(i, ReportCoupling.fromMachineCoupling(c.get(i), Character.toString((char) (i + 65))));
		}
		this.setCouplings(c);
		ArrayList<MachineComponent> mc = new ArrayList<MachineComponent>();
		parcel.readList(mc, MachineComponent.class.getClassLoader());
		this.setComponents(mc);
	}

	/**
	 * Applies defaultValues and starts with empty lists; callers go through getInstance, newTrain
	 * or the other factories.
	 */
	private MachineTrain() {
		defaultValues();
		if (couplings == null) {
			couplings = new ArrayList<MachineCoupling>();
		}
		if (components == null) {
			components = new ArrayList<MachineComponent>();
		}
	}

	/**
	 * Returns a train with no couplings or components; newTrain gives one with its default shape.
	 */
	public static MachineTrain getInstance() {
		return new MachineTrain();
	}

	@Override
	public int describeContents() {
		return super.describeContents();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeList(couplings);
		dest.writeList(components);
	}

	@Override
	public ContentValues getValues() {
		return super.getValues();
	}

	public List<MachineCoupling> getCouplings() {
		return couplings;
	}

	/**
	 * Keeps the caller's list object itself, so later changes to that list show up here; null is
	 * accepted, and addCoupling then creates a new list.
	 */
	public void setCouplings(List<MachineCoupling> couplings) {
		this.couplings = couplings;
	}

	public List<MachineComponent> getComponents() {
		return components;
	}

	public void setComponents(List<MachineComponent> components) {
		Log.v(TAG, "setComponents()");
		this.components = components;
	}

	public void addCoupling(MachineCoupling coupling) {
		Log.v(TAG, "addCoupling()");
		if (couplings == null) {
			couplings = new ArrayList<MachineCoupling>();
		}
		couplings.add(coupling);
	}

	public void addComponent(MachineComponent component) {
		Log.v(TAG, "addComponent()");
		if (components == null) {
			components = new ArrayList<MachineComponent>();
		}
		components.add(component);
	}

	/**
	 * The train is created before the count check, and a count below 1 throws RuntimeException.
	 * Each coupling gets both lengths 0.1 and diameter 0 instead of its 0.1 default. For
	 * newTrain(2) the components are (0, 0.1, 0.1), (0.1, 0.1, 0.1) and (0.1, 0.1, 0). For
	 * newTrain(1) they are (0, 0.1, 0.1) and (0.1, 0.1, 0).
	 */
	public static MachineTrain newTrain(int couplings) {
		Log.v(TAG, "newTrain() " + couplings);
		MachineTrain mt = new MachineTrain();
		if (couplings < 1) {
			throw new RuntimeException("Need at least one coupling in a Machine Train!");
		}
		for (int i = 0; i < couplings; i++) {
			MachineCoupling mc = new MachineCoupling(DEFAULT_LENGTH, DEFAULT_LENGTH);
			mc.setDiameter(0);
			mt.addCoupling(mc);
		}
		// One component more than couplings; the outer ends have no coupling side
		for (int i = 0; i < couplings + 1; i++) {
			if (i == 0) {
				mt.addComponent(new MachineComponent(0, DEFAULT_LENGTH, DEFAULT_LENGTH));
			} else if (i < couplings) {
				mt.addComponent(new MachineComponent(DEFAULT_LENGTH, DEFAULT_LENGTH, DEFAULT_LENGTH));
			} else {
				mt.addComponent(new MachineComponent(DEFAULT_LENGTH, DEFAULT_LENGTH, 0));
			}
		}
		return mt;
	}

	/**
	 * Copies only the machineUuid, machineid and photodata columns that are present; the coupling
	 * and component lists stay empty.
	 */
	public static MachineTrain fromReportCursor(Cursor orders) {
		MachineTrain machine = new MachineTrain();
		int idx = orders.getColumnIndex("machineUuid");
		if (idx > -1) {
			machine.setMachineUuid(orders.getString(idx));
		}
		idx = orders.getColumnIndex("machineid");
		if (idx > -1) {
			machine.setMachineId(orders.getString(idx));
		}
		idx = orders.getColumnIndex("photodata");
		if (idx > -1) {
			machine.setPhotoData(orders.getString(idx));
		}
		return machine;
	}

	public static MachineTrain fromLibraryCursor(Cursor c) {
		return new MachineTrain(c);
	}

	public static MachineTrain fromParcel(Parcel parcel) {
		return new MachineTrain(parcel);
	}

	/**
	 * A stored count of 0, or no stored count, falls back to defaultCount, which must then be at
	 * least 1 or newTrain throws.
	 */
	public static MachineTrain fromPreferences(SharedPreferences sprefs, int defaultCount) {
		int couplingsCount = sprefs.getInt("couplings", defaultCount);
		if (couplingsCount == 0) {
			couplingsCount = defaultCount;
		} // The default value
		MachineTrain machine = MachineTrain.newTrain(couplingsCount);
		// Names are applied in the order the Set's iterator yields them; extra names or extra
		// components are ignored.
		Set<String> elementNames = sprefs.getStringSet("element_names", null);
		if (elementNames != null) {
			Iterator<String> names = elementNames.iterator();
			for (int i = 0; i < Math.min(elementNames.size(), machine.getComponents().size()); i++) {
				MachineComponent component = machine.getComponents().get(i);
				component.setName(names.next());
			}
		}

		// Keys end in the component index, so component 0 reads "c_to_f10". A missing key gives
		// 0.1F, which widens to the double nearest that float.
		for (int i = 0; i < couplingsCount + 1; i++) {
			MachineComponent component = machine.getComponents().get(i);
			component.setLengthCToF1(sprefs.getFloat("c_to_f1" + i, 0.1F));
			component.setLengthF1ToF2(sprefs.getFloat("f1_to_f2" + i, 0.1F));
			component.setLengthF2ToC(sprefs.getFloat("f2_to_c" + i, 0.1F));
		}

		for (int i = 0; i < couplingsCount; i++) {
			MachineCoupling coupling = machine.getCouplings().get(i);
			// The stored int is an ordinal into ToleranceLevels; it is 0 when unset, and a value
			// outside the enum's range throws ArrayIndexOutOfBoundsException.
			int savedTolerance = sprefs.getInt("rpm" + i, 0);
			EditTolerancesFragment.ToleranceLevels tolerance = EditTolerancesFragment.ToleranceLevels.values()[savedTolerance];
			switch (tolerance) {
			// Custom angle and offset are set before setToleranceRpm, so they stay only if this
			// level's rpm string is not one of MachineCoupling's six presets.
			case CUSTOM:
				coupling.setToleranceAngle(sprefs.getFloat("CustomAngle" + i, 0.0008F));
				coupling.setToleranceOffset(sprefs.getFloat("CustomOffset" + i, 0.0001F));
				break;

			default:
				break;
			}
			coupling.setToleranceRpm(tolerance.rpm);
			sprefs.getFloat("GAP_DIAMETER" + i, (float) 0.1);
			// Reads the diameter from GAP_DIAMETER plus the index, 0.1 when missing, replacing the
			// 0 that newTrain set.
			coupling.setDiameter(sprefs.getFloat("GAP_DIAMETER" + i, (float) 0.1));
		}

		return machine;
	}
}
