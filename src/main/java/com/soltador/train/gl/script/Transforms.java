/*
 * Builds the ScriptedTransform steps that animate a 3D machine-train scene. They move and rotate
 * the train root or its parent node, fade machines, couplings, foundations, arrows and result
 * markers in or out, and slide shims. Most methods find parts through MachineTrainApplication
 * helpers or fixed child names, read the current translation, rotation or material alpha, and
 * return a transform, an array of transforms, or null. A few change visibility or position at once
 * instead of returning a transform. The steps share some conventions: coupling i sits on machine i
 * + 1, vertical offsets are multiples of MOTOR_OFFSET, and shim rest positions come from the
 * static sInitialShims arrays, which must be filled before resetShims or moveShims run.
 */
package com.soltador.train.gl.script;

import android.os.Build;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.soltador.opengllib.math.Quaternion;
import com.soltador.opengllib.math.Vector3f;
import com.soltador.opengllib.script.CommonTransforms;
import com.soltador.opengllib.script.ScriptedTransform;
import com.soltador.opengllib.shader.AbstractMaterial;
import com.soltador.opengllib.spatial.Geometry;
import com.soltador.opengllib.spatial.Node;
import com.soltador.opengllib.spatial.Spatial;
import com.soltador.train.MachineTrainApplication;
import com.soltador.utilities.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static, so all callers share the fields below.
 */
public class Transforms {

	private static final String TAG = "Transforms";
	
	/**
	 * Shared slot written by checkHideLeftArrow and checkHideRightArrow. Each call overwrites the
	 * previous value; every other method declares its own local transform instead.
	 */
	private static ScriptedTransform transform;
	public final static int START_MACHINE = 0;
	/**
	 * MAX_MACHINES sizes the first dimension of sInitialBoltsTranslations, and BOLTS_COUNT sizes
	 * the per-machine bolt and shim arrays.
	 */
	public final static int MAX_MACHINES = 6;
	/**
	 * Y step between neighbouring machines; a position for index n is the base plus n *
	 * MOTOR_OFFSET, so index 2 gives 2 * -0.455 = -0.91.
	 */
	public final static float MOTOR_OFFSET = -0.455f;
	public final static int BOLTS_COUNT = 4;
	public static final int MEASURING_UNIT_ANIMATION_LENGTH = 2500;
	public static final int ARROW_ANIMATION_LENGTH = 1500;
	/**
	 * Multiplies every ANIMATION_* duration and is passed as the vector interpolation factor in
	 * moveToCoupling and moveResultTo. At 1.0, the durations equal their literal values.
	 */
	private static final float ANIMATION_SCALING = 1.0f;
	
	/**
	 * Four-component colours; grey is the only one whose last component is below 1.
	 */
	public static final float[] BLUE_COLOR = new float[] { 0f, 0f, 1f, 1f };
	public static final float[] RED_COLOR = new float[] { 1f, 0f, 0f, 1f };
	public static final float[] WHITE_COLOR = new float[] { 1f, 1f, 1f, 1f };
	public static final float[] GREY_COLOR = new float[] { 0.3f, 0.3f, 0.3f, 0.75f };
	/**
	 * The angle triples stay public for other code to read, while the matching private quaternions
	 * are built from them once, when the class loads.
	 */
	public final static float[] DEFAULT_ROT = new float[] { 0f, 0.47123894f, 0.47123894f };
	private final static Quaternion SCENE_DEFAULT_ROT = new Quaternion().fromAngles(DEFAULT_ROT[0], DEFAULT_ROT[1],
			DEFAULT_ROT[2]);
	public final static float[] RESULT_ROT = new float[] { 0f, 0.62831855f, 0.47123894f };
	private final static Quaternion SCENE_RESULT_ROT = new Quaternion().fromAngles(RESULT_ROT[0], RESULT_ROT[1],
			RESULT_ROT[2]);
	/**
	 * Same second angle as RESULT_ROT but with the third angle at zero.
	 */
	public final static float[] FULL_RESULT_ROT = new float[] { 0f, 0.62831855f, 0f };
	private final static Quaternion SCENE_FULL_RESULT_ROT = new Quaternion().fromAngles(FULL_RESULT_ROT[0],
			FULL_RESULT_ROT[1], FULL_RESULT_ROT[2]);
	/**
	 * Used by moveToFullResult both as the end translation and as the test for whether the train
	 * is already in place.
	 */
	private final static float[] FULL_RESULT_POS = new float[] { 0.05f, -0.34f, 0.06f };
	private final static Vector3f SCENE_FULL_RESULT_POS = new Vector3f( 
			FULL_RESULT_POS [0],
			FULL_RESULT_POS [1],
			FULL_RESULT_POS [2]);
	/**
	 * Half turn, built from an angle of π on the third axis; it is the end rotation of
	 * rotateModelToInitial.
	 */
	private final static Quaternion ENGINE_ROT_INITIAL = new Quaternion().fromAngles(0f, 0f, 3.1415927f);
	
	public static List<Vector3f> sAdjustmentHorizontalTranslations;
	public static List<Vector3f> sAdjustmentVerticalTranslations;
	/**
	 * Rest translations of the four shims, one array for the start machine and one for every other
	 * machine. They are indexed like the matching SpatialNames SHIMS array, and their slots start
	 * null, so they must be set before resetShims or moveShims clone them.
	 */
	public static Vector3f[] sInitialShimsStart = new Vector3f[BOLTS_COUNT];
	public static Vector3f[] sInitialShimsTrain = new Vector3f[BOLTS_COUNT]; 
	public static Vector3f[][] sInitialBoltsTranslations = new Vector3f[MAX_MACHINES][BOLTS_COUNT];
	/**
	 * Base translations of the two fixed position indicators; moveFixedPositionIndicatorsTo
	 * offsets clones of them and never alters these objects itself.
	 */
	public static Vector3f sInitialFixedMovableTranslation = new Vector3f();
	public static Vector3f sInitialFixedStationaryTranslation = new Vector3f();
	
	private static final float MAX_ALPHA = .99f;
	/**
	 * Lower alpha threshold used by checkHideVerticalAdjustmentArrow: at or below it the arrow
	 * counts as already hidden.
	 */
	private static final float MIN_ALPHA = .01f;
	
    /**
     * Each duration is a literal times ANIMATION_SCALING, so changing that one factor rescales all
     * of them together.
     */
    public static final float ANIMATION_INITIALSTATE_1 = 0.01f * ANIMATION_SCALING;
    public static final float ANIMATION_INITIALSTATE_2 = 0.5f * ANIMATION_SCALING;
    public static final float ANIMATION_RESULTS_1 = 1.0f * ANIMATION_SCALING;
    public static final float ANIMATION_RESULTS_2 = 1.5f * ANIMATION_SCALING;
    public static final float ANIMATION_FULL_RESULTS_1 = 0.55f * ANIMATION_SCALING;
    public static final float ANIMATION_FULL_RESULTS_2 = 1.5f * ANIMATION_SCALING;
    public static final float ANIMATION_DEFAULTVIEW = 1.5f * ANIMATION_SCALING;
    public static final float ANIMATION_MOVETOCOUPLING_1 = 0.75f * ANIMATION_SCALING;
    public static final float ANIMATION_MOVETOCOUPLING_2 = 1.25f * ANIMATION_SCALING;
    public static final float ANIMATION_POSTMOVETOCOUPLING = 0.5f * ANIMATION_SCALING;
    public static final float ANIMATION_MOVE_SHIMS = 1.5f * ANIMATION_SCALING;
    public static final float ANIMATION_BOLT_UP_DOWN_DURATION = 1.0f * ANIMATION_SCALING;
    public static final float ANIMATION_VERTICALADJUSTMENT_1 = 0.25f * ANIMATION_SCALING;
    public static final float ANIMATION_VERTICALADJUSTMENT_2 = 1.25f * ANIMATION_SCALING;
    public static final float ANIMATION_HORIZONTAL_ADJUSTMENTVIEW_1 = 0.75f * ANIMATION_SCALING;
    public static final float ANIMATION_HORIZONTAL_ADJUSTMENTVIEW_2 = 1.0f * ANIMATION_SCALING;
	
	/**
	 * Five positions on the Y axis, starting at -0.100 and stepping by -0.465, with X and Z at
	 * zero; the array and its vectors are public and can be changed.
	 */
	public static Vector3f[] COUPLING_POS = new Vector3f[] {
			new Vector3f(0.0f, -0.100f, 0.0f),
			new Vector3f(0.0f, -0.565f, 0.0f),
			new Vector3f(0.0f, -1.030f, 0.0f),
			new Vector3f(0.0f, -1.495f, 0.0f),
			new Vector3f(0.0f, -1.960f, 0.0f)
	};
	
	/**
	 * Walks the scene graph depth first. A Node recurses into each child by index, and a Geometry
	 * has its material replaced by getMaterial().clone(); other Spatial types are left untouched.
	 */
	@Deprecated
	public static void cloneMaterials(Spatial spatial) {
		if (spatial instanceof Node) {
			Node tmp = ((Node) spatial);
			for (int i = 0; i < tmp.getChildCount(); i++) {
				cloneMaterials(tmp.getChild(i));
			}
		} else if (spatial instanceof Geometry) {
			// The log step is wrapped so that a NullPointerException while building the message
			// falls back to a fixed text and does not stop the cloning.
			try {
				Log.d(TAG, "Cloning material for " + spatial.getName());
			} catch (NullPointerException e) {
				Log.d(TAG, "Cloning material for n/a");
			}
			Geometry tmp = ((Geometry) spatial);
			// Requires a non-null material; otherwise the clone call throws.
			tmp.setMaterial(tmp.getMaterial().clone());
		}
	}
	
	/**
	 * This method and the three after it change the stationary or movable unit's visibility
	 * immediately and return null, so no transform is produced.
	 */
	public static ScriptedTransform checkHideStationary(Node train) {
		MachineTrainApplication.getStationaryNode(train).setVisible(false);
		return null;
	}

	public static ScriptedTransform checkHideMovable(Node train) {
		MachineTrainApplication.getMovableNode(train).setVisible(false);
		return null;
	}

	public static ScriptedTransform checkShowMovable(Node train) {
		MachineTrainApplication.getMovableNode(train).setVisible(true);
		return null;
	}

	public static ScriptedTransform checkShowStationary(Node train) {
		MachineTrainApplication.getStationaryNode(train).setVisible(true);
		return null;
	}
	
	/**
	 * Uses the alpha of child 12's material as the machine's current alpha; child 12 must be a
	 * Geometry with an AbstractMaterial, or the casts throw. The helper may return null, which is
	 * passed straight through and logged only when it is non-null.
	 */
	public static ScriptedTransform checkHideMachine(Node s) {
			ScriptedTransform transform = CommonTransforms.hideSpatialForced(s, ((AbstractMaterial)((Geometry) s.getChild(12)).getMaterial()).getAlpha());
			if (transform != null) Log.v(TAG, "checkHideMachine(" + s.getName() + ")");
			return transform;
	}

	/**
	 * Same lookup as checkHideMachine, fading toward an alpha of 1.0.
	 */
	public static ScriptedTransform checkShowMachine(Node s) {
			ScriptedTransform transform = CommonTransforms.showSpatialForced(s, ((AbstractMaterial)((Geometry) s.getChild(12)).getMaterial()).getAlpha(), 1.0f);
			if (transform != null) Log.v(TAG, "checkShowMachine(" + s.getName() + ")");
			return transform;
	}

	/**
	 * Reads the marker's own material alpha and hands it to the hide helper. The log line includes
	 * the current visibility and alpha only when a transform comes back.
	 */
	public static ScriptedTransform checkHideResult(Geometry s) {
		float alpha = ((AbstractMaterial) s.getMaterial()).getAlpha();
			ScriptedTransform transform = CommonTransforms.hideSpatialForced(s, alpha);
			if (transform != null) Log.v(TAG, "checkHideResult(" + s.getName() + ") " + s.isVisible() + " " + alpha);
			return transform;
	}

	public static ScriptedTransform checkShowResult(Geometry s) {
		float alpha = ((AbstractMaterial) s.getMaterial()).getAlpha();
			ScriptedTransform transform = CommonTransforms.showSpatialForced(s, alpha, 1.0f);
			if (transform != null) Log.v(TAG, "checkShowResult(" + s.getName() + ") " + s.isVisible() + " " + alpha);
			return transform;
	}

	/**
	 * The fixed indicator must be a Geometry with an AbstractMaterial; the three methods below
	 * follow the same pattern for the other indicator and for showing.
	 */
	public static ScriptedTransform checkHideFixedStationary(Node n) {
		Geometry s = (Geometry) MachineTrainApplication.getFixedStationary(n);
			ScriptedTransform transform = CommonTransforms.hideSpatialForced(s, ((AbstractMaterial)s.getMaterial()).getAlpha());
			if (transform != null) Log.v(TAG, "checkHideFixedS(" + s.getName() + ")");
			return transform;
	}

	public static ScriptedTransform checkHideFixedMovable(Node n) {
		Geometry s = (Geometry) MachineTrainApplication.getFixedMovable(n);
			ScriptedTransform transform = CommonTransforms.hideSpatialForced(s, ((AbstractMaterial)s.getMaterial()).getAlpha());
			if (transform != null) Log.v(TAG, "checkHideFixedS(" + s.getName() + ")");
			return transform;
	}

	public static ScriptedTransform checkShowFixedMovable(Node n) {
		Geometry s = (Geometry) MachineTrainApplication.getFixedMovable(n);
			ScriptedTransform transform = CommonTransforms.showSpatialForced(s, ((AbstractMaterial)s.getMaterial()).getAlpha(), 1.0f);
			if (transform != null) Log.v(TAG, "checkShowFixedM(" + s.getName() + ")");
			return transform;
	}

	public static ScriptedTransform checkShowFixedStationary(Node n) {
		Geometry s = (Geometry) MachineTrainApplication.getFixedStationary(n);
			ScriptedTransform transform = CommonTransforms.showSpatialForced(s, ((AbstractMaterial)s.getMaterial()).getAlpha(), 1.0f);
			if (transform != null) Log.v(TAG, "checkShowFixedS(" + s.getName() + ")");
			return transform;
	}

	/**
	 * Returns null when trainR's translation already equals SCENE_FULL_RESULT_POS, with an exact
	 * equals and no tolerance. Otherwise the move starts at coupling iCoupling's position (machine
	 * iCoupling + 1 plus its coupling child), not at trainR's current translation, and ends at a
	 * clone of the full-result position.
	 */
	public static ScriptedTransform moveToFullResult(Node trainR, int iCoupling) {
		Log.d(TAG, "moveToFullResult(" + trainR.getName() + ", " + iCoupling + ")");
		
		Node trainS = (Node) trainR.getChildNamed("_0-0064_TKSA_61_Train_3Dmodel_iam", false);
		// Coupling iCoupling belongs to machine iCoupling + 1, so iCoupling must be below
		// MACHINES.length - 1, or the index throws.
		Node machine = (Node)trainS.getChildNamed(SpatialNames.MACHINES[iCoupling + 1], false);
		Node coupling = (Node) machine.getChildNamed("_0-0034_Koppling25x60_1", false);

		if (!(
			trainR.getLocalTranslation().equals(SCENE_FULL_RESULT_POS)
		))
		{
			ScriptedTransform transform = new ScriptedTransform("moveToFullResult(" + 
					trainR.getName() + ", " + iCoupling + ")");
			transform.setSpatial(trainR);
			transform.setStartTranslation(machine.getLocalTranslation().add(coupling.getLocalTranslation()));
			transform.setEndTranslation(SCENE_FULL_RESULT_POS.clone());
			
			return transform;
		} 
		
		return null;
	}

	/**
	 * Moves trainR from its current translation to one machine, or to that machine's coupling, and
	 * eases in and out.
	 */
	public static ScriptedTransform centerOnItem(Node trainR, int iCoupling) {
		Log.d(TAG, "centerOnItem(" + trainR.getName() + ", " + iCoupling + ")");
		
		// odd items are couplings, centered on the following machine's coupling
		final boolean isLift = (iCoupling % 2) == 1;
		// Odd items are rounded up to the next even number, and the machine index is item / 2.
		// iCoupling 3 gives item 4 and machine 2, and ends on that machine's coupling; iCoupling 2
		// gives machine 1 and ends on the machine itself; iCoupling 0 gives machine 0.
		int item = isLift ? (iCoupling + 1) : iCoupling;

		Node trainS = (Node) trainR.getChildNamed("_0-0064_TKSA_61_Train_3Dmodel_iam", false);
		Node machine = (Node)trainS.getChildNamed(SpatialNames.MACHINES[(int) (0.5 * item)], false);

		ScriptedTransform transform = new ScriptedTransform("centerOnItem(" + 
				trainR.getName() + ", " + iCoupling + ")");
		transform.setSpatial(trainR);
		transform.setStartTranslation(trainR.getLocalTranslation().clone());
		if (isLift) {
			Node coupling = (Node) machine.getChildNamed("_0-0034_Koppling25x60_1", false);
			transform.setEndTranslation(machine.getLocalTranslation().add(coupling.getLocalTranslation()));
		} else {
			transform.setEndTranslation(machine.getLocalTranslation().clone());
		}
		// This is the only method in the class that sets a time interpolator; the others keep
		// whatever ScriptedTransform uses by default.
		transform.setTimeInterpolator(new AccelerateDecelerateInterpolator());
		
		return transform;
	}

	/**
	 * Ends at the machine's translation plus its engine part at index 1. The start machine's part
	 * names are used when machineNbr is START_MACHINE, because that machine's parts are named
	 * differently.
	 */
	public static ScriptedTransform moveToMachine(Node trainR, int machineNbr)
	{
		Log.d(TAG, "moveToMachine(" + trainR.getName() + ", " + machineNbr + ")");
		
		Node trainS = (Node) trainR.getChildNamed("_0-0064_TKSA_61_Train_3Dmodel_iam", false);
		Node machine = (Node)trainS.getChildNamed(SpatialNames.MACHINES[machineNbr], false);

		Geometry engine = (Geometry) machine.getChildNamed(machineNbr == START_MACHINE ? 
						SpatialNames.StartMachine.ENGINE_PARTS[1] : SpatialNames.Machine.ENGINE_PARTS[1], false);

		ScriptedTransform transform = new ScriptedTransform("centerOnItem(" + 
				trainR.getName() + ", " + machineNbr + ")");
		transform.setSpatial(trainR);
		transform.setStartTranslation(trainR.getLocalTranslation().clone());
		transform.setEndTranslation(machine.getLocalTranslation().add(engine.getLocalTranslation()));

		return transform;
	}
	
	/**
	 * Keeps trainR's X, takes Y from machine engine, and derives Z from the gap between trainR and
	 * the first foundation.
	 */
	public static ScriptedTransform moveToMachineFeet(Node trainR, int engine) {
		Log.d(TAG, "moveToMachineFeet(" + trainR.getName() + ")");

		Node trainS = (Node) trainR.getChildNamed("_0-0064_TKSA_61_Train_3Dmodel_iam", false);
		Geometry wheels = (Geometry) trainS.getChildNamed(SpatialNames.FOUNDATIONS[0], false);
		Node machine = (Node)trainS.getChildNamed(SpatialNames.MACHINES[engine], false);
		
		String scriptName = "moveToMachineFeet(" + trainR.getName() + ")";
		ScriptedTransform transform = new ScriptedTransform(scriptName);
		transform.setSpatial(trainR);
		transform.setStartTranslation(trainR.getLocalTranslation().clone());
		Vector3f trainTranslation = trainR.getLocalTranslation().clone();
		Vector3f wheelsTranslation = wheels.getLocalTranslation().clone();
		Vector3f machineTranslation = machine.getLocalTranslation().clone();
		
		// When the Z gap exceeds 0.12199, that amount is also subtracted. Train Z 0.5 and wheels Z
		// 0.2 give a gap of 0.3, so the end Z is 0.5 - (0.2 + 0.12199) = 0.17801. A gap of 0.1
		// would instead give an end Z of 0.1.
		if (trainTranslation.getZ()  - wheelsTranslation.getZ() > 0.12199d) {
			transform.setEndTranslation(
					new Vector3f(trainTranslation.getX(), 
							machineTranslation.getY(), 
							(float) (trainTranslation.getZ() - (wheelsTranslation.getZ() + 0.12199d))));
		} else {
				transform.setEndTranslation(
						new Vector3f(trainTranslation.getX(), 
								machineTranslation.getY(), 
								(trainTranslation.getZ() - wheelsTranslation.getZ() )));
		}

		return transform;
	}

	/**
	 * Rotates trainR's parent, which must be a Node, rather than trainR itself. It goes from the
	 * parent's current rotation to a clone of SCENE_FULL_RESULT_ROT.
	 */
	public static ScriptedTransform rotateToFullResults(Node trainR) {
		Log.d(TAG, "rotateToFullResults(" + trainR.getName() + ")");

		Node n = (Node) trainR.getParent();
		ScriptedTransform transform = new ScriptedTransform("rotateToFullResults(" + trainR.getName() + ")");
		transform.setSpatial(n);
		transform.setStartRotation(n.getLocalRotation().clone());
		transform.setEndRotation(SCENE_FULL_RESULT_ROT.clone());

		return transform;
	}

	/**
	 * Same as rotateToFullResults, but ends at SCENE_RESULT_ROT, which keeps a non-zero third
	 * angle.
	 */
	public static ScriptedTransform rotateToResult(Node trainR) {
		Log.d(TAG, "rotateToResult(" + trainR.getName() + ")");

		Node n = (Node) trainR.getParent();
		ScriptedTransform transform = new ScriptedTransform("rotateToResult(" + trainR.getName() + ")");
		transform.setSpatial(n);
		transform.setStartRotation(n.getLocalRotation().clone());
		transform.setEndRotation(SCENE_RESULT_ROT.clone());

		return transform;
	}
	
	/**
	 * Ends at machine iCoupling + 1's translation plus coupling iCoupling's translation, both
	 * taken through MachineTrainApplication; the move starts from trainRoot's current translation.
	 */
	public static ScriptedTransform moveToCoupling(Node trainRoot, int iCoupling) {
		Log.d(TAG, "moveToCoupling(" + trainRoot.getName() + ", " + iCoupling + ")");
		
		Node machine = MachineTrainApplication.getMachineNode(trainRoot, iCoupling + 1);
		Node coupling = (Node) MachineTrainApplication.getCoupling(trainRoot, iCoupling);
		
		ScriptedTransform transform = new ScriptedTransform("moveToCoupling(" + trainRoot.getName() + ", " + iCoupling + ")");
		transform.setSpatial(trainRoot);
		transform.setStartTranslation(trainRoot.getLocalTranslation().clone());
		transform.setEndTranslation(machine.getLocalTranslation().clone().add(coupling.getLocalTranslation().clone()));
		transform.setVectorInterpolationFactor(ANIMATION_SCALING);
		
		return transform;
	}	
	
	/**
	 * Unlike the other rotate methods, it sets only an end rotation on the parent node and no
	 * start rotation.
	 */
	public static ScriptedTransform rotateToDefaultCamera(Node trainR) {
		Log.d(TAG, "rotateToDefaultCamera(" + trainR.getName() + ")");

		Node n = (Node) trainR.getParent();
		ScriptedTransform transform = new ScriptedTransform("rotateToDefaultCamera(" + trainR.getName() + ")");
		transform.setSpatial(n);
		transform.setEndRotation(SCENE_DEFAULT_ROT.clone());

		return transform;
	}
	
	/**
	 * Moves both fixed indicators at once, without animation. Each position is a clone of the
	 * stored base plus iCoupling * MOTOR_OFFSET in Y, so it depends only on iCoupling and not on
	 * the current position: iCoupling 2 gives base Y - 0.91.
	 */
	public static void moveFixedPositionIndicatorsTo(Node trainR, int iCoupling) {
		Log.v(TAG, "moveFixedPositionIndicatorsTo() " + iCoupling + ")");
		
		List<ScriptedTransform> traces = new ArrayList<>();
		
		Spatial fixedM = MachineTrainApplication.getFixedMovable(trainR);
		Vector3f pos = sInitialFixedMovableTranslation.clone().add(0, iCoupling * (MOTOR_OFFSET), 0);
		fixedM.setLocalTranslation(pos);
		fixedM.updateTransforms();
		
		Spatial fixedS = MachineTrainApplication.getFixedStationary(trainR);
		pos = sInitialFixedStationaryTranslation.clone().add(0, iCoupling * (MOTOR_OFFSET), 0);
		fixedS.setLocalTranslation(pos);
		fixedS.updateTransforms();
	}
	
	/**
	 * This method and moveStationaryTo only pick the unit node and delegate to
	 * moveMeasuringUnitTo.
	 */
	public static ScriptedTransform moveMovableTo(Node trainR, int iCoupling) {
		Log.v(TAG, "moveMovableTo() " + iCoupling + ")");
		
		return moveMeasuringUnitTo(
				MachineTrainApplication.getMovableNode(trainR), iCoupling);
	}	
	
	public static ScriptedTransform moveStationaryTo(Node trainR, int iCoupling) {
		Log.v(TAG, "moveStationaryTo() " + iCoupling + ")");
		
		return moveMeasuringUnitTo(
				MachineTrainApplication.getStationaryNode(trainR), iCoupling);
	}

	/**
	 * The target's parent must be the train Node that directly holds the MACHINES children. The
	 * end is machine iCoupling + 1 plus its coupling plus a fixed Y offset, and the start is the
	 * target's current translation.
	 */
	private static ScriptedTransform moveMeasuringUnitTo(Node target,
			int iCoupling) {
		Node train = (Node) target.getParent();
		Node machine = (Node) train.getChildNamed(SpatialNames.MACHINES[iCoupling + 1], false);
		Node coupling = (Node) machine.getChildNamed("_0-0034_Koppling25x60_1", false);

		Vector3f startPos = target.getLocalTranslation().clone(); 
		Vector3f endPos = coupling.getLocalTranslation().add(0, -0.058781996f, 0);
		endPos = machine.getLocalTranslation().add(endPos);
		
		return new MoveDeviceTransform(target, startPos, endPos);
	}	
	
	/**
	 * Rotates the scene to the initial engine rotation, centered on the given coupling.
	 */
	public static ScriptedTransform rotateModelToInitial(Node trainR, int iCoupling) {
		Log.d(TAG, "rotateModelToInitial(" + trainR.getName() + ", " + iCoupling + ")");

		Node machine = (Node) ((Node) trainR.getChildNamed("_0-0064_TKSA_61_Train_3Dmodel_iam", false))
				.getChildNamed(SpatialNames.MACHINES[iCoupling + 1], false);
		Node coupling = (Node) machine.getChildNamed("_0-0034_Koppling25x60_1", false);

		ScriptedTransform transform = new ScriptedTransform("rotateModel(" + trainR.getName() + ", " + iCoupling + ")");
		transform.setSpatial(trainR);
		transform.setStartRotation(trainR.getLocalRotation().clone());
		transform.setEndRotation(ENGINE_ROT_INITIAL.clone());
		// Start and end translation are the same coupling position, so only the rotation changes.
		// The train is held at that coupling, not at its current translation.
		transform.setStartTranslation(machine.getLocalTranslation().add(coupling.getLocalTranslation()));
		transform.setEndTranslation(machine.getLocalTranslation().add(coupling.getLocalTranslation()));

		return transform;
	}

	/**
	 * Builds one transform per shim name, each with start and end visibility true and no
	 * translation, so the only effect is to show each shim. The start machine is detected by
	 * comparing its name with MACHINES[START_MACHINE].
	 */
	public static ScriptedTransform[] resetShimsForMachine(final Node machine) {
		Log.d(TAG, "resetShimsForMachine(" + machine.getName() + ")");
		
		String[] names = (machine.getName().equals(SpatialNames.MACHINES[START_MACHINE])) 
							? SpatialNames.StartMachine.SHIMS :  SpatialNames.Machine.SHIMS;
		List<ScriptedTransform> list = new ArrayList<>();
		for (int i =0; i < names.length; ++i) {
			Spatial shim = machine.getChildNamed(names[i], false);
			ScriptedTransform transform = new ScriptedTransform("resetShimsForMachine(" + machine.getName() + ")");
			transform.setSpatial(shim);
			transform.setStartVisible(true);
			transform.setEndVisible(true);

			list.add(transform);
		}
		return list.toArray(new ScriptedTransform[list.size()]);
	}

	/**
	 * On API level 19 (KitKat) the plain hideSpatialForced helper is used; on every other level
	 * the hideSpatialForcedForMachineTrain variant is used. The result is also left in the shared
	 * transform field.
	 */
	public static ScriptedTransform checkHideLeftArrow(Node trainR) {
		Geometry s = (Geometry) MachineTrainApplication.getLeftArrow(trainR);
		float alpha = ((AbstractMaterial) s.getMaterial()).getAlpha();
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			transform = CommonTransforms.hideSpatialForced(s, alpha);
			if (transform != null)
				Log.d(TAG, "checkHideLeftArrow() inside if ");
		} else {
			transform = CommonTransforms.hideSpatialForcedForMachineTrain(s,
					alpha);
			if (transform != null)
				Log.d(TAG, "checkHideLeftArrow() inside else");
		}
		return transform;
	}
	
	public static ScriptedTransform checkHideRightArrow(Node trainR) {
		Geometry s = (Geometry) MachineTrainApplication.getRightArrow(trainR);
		float alpha = ((AbstractMaterial) s.getMaterial()).getAlpha();
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			transform = CommonTransforms.hideSpatialForced(s, alpha);
			if (transform != null)
				Log.d(TAG, "checkHideRightArrow() inside if");
		} else {
			transform = CommonTransforms.hideSpatialForcedForMachineTrain(s,
					alpha);
			if (transform != null)
				Log.d(TAG, "checkHideRightArrow() else");
		}

		return transform;
	}

	/**
	 * Showing has no API-level branch and always fades toward an alpha of 1.0.
	 */
	public static ScriptedTransform checkShowRightArrow(Node trainR) {
		Geometry s = (Geometry) MachineTrainApplication.getRightArrow(trainR);
		float alpha = ((AbstractMaterial) s.getMaterial()).getAlpha();
			ScriptedTransform transform = CommonTransforms.showSpatialForced(s, alpha, 1.0f);
			if (transform != null) Log.v(TAG, "checkShowRightArrow()");
			return transform;
	}

	public static ScriptedTransform checkShowLeftArrow(Node trainR) {
		Geometry s = (Geometry) MachineTrainApplication.getLeftArrow(trainR);
		float alpha = ((AbstractMaterial) s.getMaterial()).getAlpha();
			ScriptedTransform transform = CommonTransforms.showSpatialForced(s, alpha, 1.0f);
			if (transform != null) Log.v(TAG, "checkShowLeftArrow()");
			return transform;
	}
	
	/**
	 * Produces one entry per HORIZONTAL arrow, always through the machine-train hide variant.
	 * Helper results are added unfiltered, so entries may be null.
	 */
	private static ScriptedTransform[] checkHideAllHorizontalArrows(Node trainR) {
		Log.d(TAG, "checkHideHorizontalAdjustmentArrows(" + 
				   trainR.getName() + ")");

		List<ScriptedTransform> list = new ArrayList<>();
		for (int i	=	0; i < SpatialNames.AdjustmentArrows.HORIZONTAL.length; ++i) {
			Geometry s = (Geometry) MachineTrainApplication.getHorizontalArrow(trainR, i);
			float alpha = ((AbstractMaterial) s.getMaterial()).getAlpha();
			list.add(CommonTransforms.hideSpatialForcedForMachineTrain(s, alpha));
		}

		return list.toArray(new ScriptedTransform[list.size()]);
	}
	
	private static ScriptedTransform[] checkHideAllVerticalArrows(Node trainR) {
		Log.d(TAG, "checkHideVerticalAdjustmentArrows(" + 
				   trainR.getName() + ")");

		List<ScriptedTransform> list = new ArrayList<>();
		for (int i	=	0; i < SpatialNames.AdjustmentArrows.VERTICAL.length; ++i) {
			Geometry s = (Geometry) MachineTrainApplication.getVerticalArrow(trainR, i);
			float alpha = ((AbstractMaterial) s.getMaterial()).getAlpha();
			list.add(CommonTransforms.hideSpatialForcedForMachineTrain(s, alpha));
		}

		return list.toArray(new ScriptedTransform[list.size()]);
	}

	/**
	 * Hides all adjustment arrows, horizontal as well as vertical
	 */
	public static ScriptedTransform[] checkHideAllAdjustmentsArrows(
			Node trainR) {
		Log.d(TAG, "checkHideAllAdjustmentsArrows(" + 
				trainR.getName() + ")");

		// Horizontal transforms come first, then vertical ones, each in index order.
		List<ScriptedTransform> list = new ArrayList<>();
		ScriptedTransform[] a = checkHideAllHorizontalArrows(trainR);
		for (ScriptedTransform transform : a) {
			list.add(transform);
		}
		ScriptedTransform[] b = checkHideAllVerticalArrows(trainR);
		for (ScriptedTransform transform : b) {
			list.add(transform);
		}

		return list.toArray(new ScriptedTransform[list.size()]);
	}

	/**
	 * Places every arrow immediately at its base translation plus (iCoupling - 1) * MOTOR_OFFSET
	 * in Y. iCoupling 1 leaves the arrows at their base, and iCoupling 3 moves them by -0.91.
	 */
	public static void moveAdjustmentArrows(Node trainR, int iCoupling, String orientation) {
		Log.d(TAG, "moveAdjustmentArrows(" + trainR.getName() + ", " + iCoupling + ")");

		for (int i	=	0; i < SpatialNames.AdjustmentArrows.HORIZONTAL.length; ++i) {
			Spatial s = MachineTrainApplication.getHorizontalArrow(trainR, i);
			s.setLocalTranslation(MachineTrainApplication.getArrowHorizontalTranslation0(i).clone().add(0, (iCoupling-1) * (MOTOR_OFFSET), 0));
			s.updateTransforms();
			s.setVisible(true);
			// Comparison ignores case. "VERTICAL" hides the horizontal arrows, "HORIZONTAL" hides
			// the vertical ones, and any other string leaves both sets visible. A null orientation
			// throws.
			if(orientation.equalsIgnoreCase("VERTICAL")){
				s.setVisible(false);
			}
		}
		for (int i	=	0; i < SpatialNames.AdjustmentArrows.VERTICAL.length; ++i) {
			Spatial s = MachineTrainApplication.getVerticalArrow(trainR, i);
			s.setLocalTranslation(MachineTrainApplication.getArrowVerticalTranslation0(i).clone().add(0, (iCoupling-1) * (MOTOR_OFFSET), 0));
			s.updateTransforms();
			s.setVisible(true);
			if(orientation.equalsIgnoreCase("HORIZONTAL")){
				s.setVisible(false);
			}
		}
	}

	/**
	 * Shows machines 0 to iMachines - 1 and hides the rest, each together with the coupling at
	 * index i - 1. For iMachines 3, machines 0–2 and couplings -1, 0, 1 are shown, and machines 3
	 * onward and couplings 2 onward are hidden. Null results are left out.
	 */
	public static ScriptedTransform[] checkMachinesVisible(Node trainR, int iMachines) {
		Log.d(TAG, "checkMachinesVisible(" + trainR.getName() + ", " + iMachines + ")");

		List<ScriptedTransform> traces = new ArrayList<ScriptedTransform>();
		
		for (int i = 0; i < iMachines; ++i) {
			Node machine = MachineTrainApplication.getMachineNode(trainR, i);
			ScriptedTransform transform = checkShowMachine(machine);
			if (transform != null) traces.add(transform);
			// For machine 0 the coupling index is -1; the coupling helpers return null when
			// getCoupling yields no node, so nothing is added then.
			transform = checkShowCoupling(trainR, i - 1);
			if (transform != null) traces.add(transform);
		}
		for (int i = iMachines; i < SpatialNames.MACHINES.length; ++i) {
			Node machine = MachineTrainApplication.getMachineNode(trainR, i);
			ScriptedTransform transform = checkHideMachine(machine);
			if (transform != null) traces.add(transform);
			transform = checkHideCoupling(trainR, i - 1);
			if (transform != null) traces.add(transform);
		}

		return traces.toArray(new ScriptedTransform[traces.size()]);
	}
	
	/**
	 * Always returns two entries. The first foundation is always shown, and the second is shown
	 * only for more than three machines: 4 shows it, 3 hides it. Entries may be null.
	 */
	public static ScriptedTransform[] checkFoundationsVisible(Node trainR, int iMachines) {
		Log.d(TAG, "checkFoundationsVisible(" + trainR.getName() + ", " + iMachines + ")");

		List<ScriptedTransform> traces = new ArrayList<ScriptedTransform>();
		
		Geometry s = (Geometry) MachineTrainApplication.getFoundation1(trainR);
		traces.add(checkShowFoundation(s));

		if (iMachines > 3) {
			s = (Geometry) MachineTrainApplication.getFoundation2(trainR);
			traces.add(checkShowFoundation(s));
		} else {
			s = (Geometry) MachineTrainApplication.getFoundation2(trainR);
			traces.add(checkHideFoundation(s));
		}

		return traces.toArray(new ScriptedTransform[traces.size()]);
	}

	/**
	 * This method and checkHideFoundation read the foundation's material alpha and pass it to the
	 * shared show or hide helper.
	 */
	public static ScriptedTransform checkShowFoundation(Geometry s) {
		Log.d(TAG, "checkShowFoundation(" + s.getName() + ")");
		float alpha = ((AbstractMaterial)s.getMaterial()).getAlpha();
		return CommonTransforms.showSpatialForced(s, alpha, 1.0f);
	}

	public static ScriptedTransform checkHideFoundation(Geometry s) {
		Log.d(TAG, "checkHideFoundation(" + s.getName() + ")");
		float alpha = ((AbstractMaterial)s.getMaterial()).getAlpha();
		return CommonTransforms.hideSpatialForced(s, alpha);
	}

	/**
	 * Moves s2 to s1's translation shifted by 0.0001 in X and (iMachines - 3) * MOTOR_OFFSET in Y.
	 * For 5 machines the shift is 2 * -0.455 = -0.91; for 3 machines it is zero.
	 */
	public static ScriptedTransform moveFoundationByOffset(Geometry s1, Geometry s2, int iMachines) {
		Log.d(TAG, "moveFoundationByOffset(" + s1.getName() + ", " + 
				s2.getName() + ", " + iMachines + ")");

		Vector3f target = s1.getLocalTranslation().add(0.0001f, (iMachines - 3) * MOTOR_OFFSET, 0);
		
		ScriptedTransform transform = new ScriptedTransform("moveFoundationByOffset(" + s1.getName() + ", " + 
				 							   s2.getName() + ", " + iMachines + ")");
		transform.setSpatial(s2);
		transform.setStartTranslation(s2.getLocalTranslation().clone());
		transform.setEndTranslation(target);
		
		return transform;
	}

	/**
	 * Concatenates resetShimsForMachine for every name in MACHINES, machine by machine, so each
	 * one must exist under the model node.
	 */
	public static ScriptedTransform[] resetShimsForAllMachines(Node trainR) {
		Log.d(TAG, "resetShimsForAllMachines(" + trainR.getName() + ")");

		Node train = (Node) trainR.getChildNamed("_0-0064_TKSA_61_Train_3Dmodel_iam", false);
		List<ScriptedTransform> list = new ArrayList<>();
		
		for (int i =0; i < SpatialNames.MACHINES.length; ++i) {
			Node machine = (Node)train.getChildNamed(SpatialNames.MACHINES[i], false);
			ScriptedTransform[] shimTransforms = resetShimsForMachine(machine);
			for (int j = 0; j < shimTransforms.length; ++j) list.add(shimTransforms[j]);
		}
		
		return list.toArray(new ScriptedTransform[list.size()]);	
	}
	
	/**
	 * Reuses resetShimsForMachine only to locate the shim spatials, then sets their visibility
	 * directly. The built transforms are never returned or run.
	 */
	public static void invisibleShimsForAllMachines(Node trainR, boolean visible) {
		Log.d(TAG, "resetShimsForAllMachines(" + trainR.getName() + ")");

		Node train = (Node) trainR.getChildNamed("_0-0064_TKSA_61_Train_3Dmodel_iam", false);
		List<ScriptedTransform> list = new ArrayList<>();
		
		for (int i =0; i < SpatialNames.MACHINES.length; ++i) {
			Node machine = (Node)train.getChildNamed(SpatialNames.MACHINES[i], false);
			ScriptedTransform[] shimTransforms = resetShimsForMachine(machine);
			for (int j = 0; j < shimTransforms.length; ++j) {
				list.add(shimTransforms[j]);
				if(visible){
					shimTransforms[j].getSpatial().setVisible(true);
				}else{
					shimTransforms[j].getSpatial().setVisible(false);
				}
			}
		}
	}

	/**
	 * Only the result at index coupling can be shown, depending on its flag; every other result is
	 * hidden. With coupling 1, horizontal true and vertical false, horizontal result 1 is shown
	 * and all vertical results are hidden. Entries may be null.
	 */
	public static ScriptedTransform[] checkShowResultsForCoupling(Node trainR,
			int coupling, boolean horizontal, boolean vertical) {
		Log.d(TAG, "checkShowResultsForCoupling() coupling: "+coupling+" showHorizontal: "+horizontal+" showVertical: "+vertical);

		List<ScriptedTransform> list = new ArrayList<>();
		for (int i	=	0; i < SpatialNames.HORIZONTAL_RESULTS.length; ++i) {
			Geometry s = (Geometry) MachineTrainApplication.getHorizontalResult(trainR, i);
			if(i == coupling) {								
				if(horizontal) {
					list.add(checkShowResult(s));
					
				}else{			
					list.add(checkHideResult(s));
				}				
			}else{
				list.add(checkHideResult(s));
			}
		}
		
		for (int i	=	0; i < SpatialNames.VERTICAL_RESULTS.length; ++i) {
			Geometry s = (Geometry) MachineTrainApplication.getVerticalResult(trainR, i);
			if(i == coupling) {
				if(vertical ) {
					list.add(checkShowResult(s));
				}else{
					list.add(checkHideResult(s));
				}	
			}else{
				list.add(checkHideResult(s));
			}
		}
		    
		return list.toArray(new ScriptedTransform[list.size()]);
	}
	
	/**
	 * Builds a hide step for every horizontal result, then for every vertical result.
	 */
	public static ScriptedTransform[] checkAllResultsHidden(Node trainR) {
		Log.v(TAG, "checkAllResultsHidden(" + trainR.getName() + ")");

		List<ScriptedTransform> list = new ArrayList<>();
		for (int i	=	0; i < SpatialNames.HORIZONTAL_RESULTS.length; ++i) {
			Geometry s = (Geometry) MachineTrainApplication.getHorizontalResult(trainR, i);
			list.add(checkHideResult(s));
		}
		for (int i	=	0; i < SpatialNames.VERTICAL_RESULTS.length; ++i) {
			Geometry s = (Geometry) MachineTrainApplication.getVerticalResult(trainR, i);
			list.add(checkHideResult(s));
		}
		
		return list.toArray(new ScriptedTransform[list.size()]);
	}

	/**
	 * Shows results 0 to iMachines - 2 in both directions and leaves the rest alone. iMachines 4
	 * gives three horizontal and three vertical entries, and iMachines of 1 or less gives an empty
	 * array.
	 */
	public static ScriptedTransform[] checkAllResultsVisible(Node trainR,
			int iMachines) {
		Log.d(TAG, "checkAllResultsVisible(" + trainR.getName() + ", " + iMachines + ")");

		List<ScriptedTransform> list = new ArrayList<>();
		for (int i	=	0; i < iMachines - 1; ++i) {
			Geometry s = (Geometry) MachineTrainApplication.getHorizontalResult(trainR, i);
			list.add(checkShowResult(s));
		}
		for (int i	=	0; i < iMachines - 1; ++i) {
			Geometry s = (Geometry) MachineTrainApplication.getVerticalResult(trainR, i);
			list.add(checkShowResult(s));
		}
		Log.d("CheckVisibleResult","" +iMachines+","+trainR.getName());
		return list.toArray(new ScriptedTransform[list.size()]);
	}
	
	/**
	 * Index -1 matches no machine, so every machine gets a hide step.
	 */
	public static ScriptedTransform[] checkAllMachinesHidden(Node trainR) {
		return checkShowOnlyMachine(trainR, -1);
	}

	/**
	 * Builds one entry per MACHINES name, in order: a show step for machineInt and hide steps for
	 * the others.
	 */
	public static ScriptedTransform[] checkShowOnlyMachine(Node trainR, int machineInt) {
		Log.d(TAG, "checkAllMachinesHidden(" + trainR.getName() + ")");

		List<ScriptedTransform> list = new ArrayList<>();
		for (int i =0; i < SpatialNames.MACHINES.length; ++i) {
			Node machine = MachineTrainApplication.getMachineNode(trainR, i);
			if (i != machineInt) {
				list.add(checkHideMachine(machine));
			} else {
				list.add(checkShowMachine(machine));
			}
		}
			
		return list.toArray(new ScriptedTransform[list.size()]);
	}
	
	/**
	 * Returns null when no coupling node is found. Otherwise the alpha comes from child 0, which
	 * must be a Geometry with an AbstractMaterial.
	 */
	public static ScriptedTransform checkHideCoupling(Node trainR, int iCoupling) {
		Node coupling = (Node) MachineTrainApplication.getCoupling(trainR, iCoupling);
		if (coupling != null) {
			float alpha = ((AbstractMaterial)((Geometry) coupling.getChild(0)).getMaterial()).getAlpha();
				ScriptedTransform transform = CommonTransforms.hideSpatialForced(coupling, alpha);
				if (transform != null) Log.v(TAG, "checkHideCoupling() " + iCoupling);
				return transform;
		}
		return null;
	}
	
	public static ScriptedTransform checkShowCoupling(Node trainR, int iCoupling) {
		Log.d(TAG, "checkShowCoupling() " + iCoupling);
		Node coupling = (Node) MachineTrainApplication.getCoupling(trainR, iCoupling);
		if (coupling != null) {
			float alpha = ((AbstractMaterial)((Geometry) coupling.getChild(0)).getMaterial()).getAlpha();
				ScriptedTransform transform = CommonTransforms.showSpatialForced(coupling, alpha, 1.0f);
				if (transform != null) Log.v(TAG, "checkShowCoupling() " + iCoupling);
				return transform;
		}
		return null;
	}
	
	/**
	 * Go from visible to invisible.
	 */
	public static ScriptedTransform checkHideVerticalAdjustmentArrow(Geometry s) {
		Log.d(TAG, "checkHideVerticalAdjustmentArrow(" + s.getName() + ")");
		
		float alpha = ((AbstractMaterial)s.getMaterial()).getAlpha();
		// Alpha acts as the visibility test: 0.5 yields a transform that goes from visible to
		// invisible, while 0.005 yields null.
		if (alpha > MIN_ALPHA) {
			ScriptedTransform transform = new ScriptedTransform("checkHideVerticalAdjustmentArrow(" + s.getName() + ")");
			transform.setSpatial(s);
			transform.setStartVisible(true);
			transform.setEndVisible(false);
			return transform;
		}
		
		return null;
	}

	/**
	 * Always returns four transforms, one for each shim, that slide from 0.1 off their rest X back
	 * to rest. Left shims start at -0.1 and right shims at +0.1, with the current rotation kept as
	 * the start rotation.
	 */
	public static ScriptedTransform[] resetShims(Node machine) {
		Log.d(TAG, "resetShims(" + machine.getName() + ")");
		
		Spatial frontLeft = null;
		Spatial frontRight = null;
		Spatial backLeft = null;
		Spatial backRight = null;
		Vector3f[] initialward = null;
		int left = 0;
		int right = 0;

		// Both machine types map each corner to the same index in the names and in the rest array:
		// start-machine front-left and back-right use 3 and 0, while other machines use 0 and 3.
		// Front-right and back-left use 1 and 2 for both types.
		if (machine.getName().equals(SpatialNames.MACHINES[START_MACHINE])) {
			frontLeft = machine.getChildNamed(SpatialNames.StartMachine.SHIMS[3], false);
			frontRight = machine.getChildNamed(SpatialNames.StartMachine.SHIMS[1], false);
			backLeft = machine.getChildNamed(SpatialNames.StartMachine.SHIMS[2], false);
			backRight = machine.getChildNamed(SpatialNames.StartMachine.SHIMS[0], false);
			initialward = sInitialShimsStart;
			left = 3;
			right = 0;
		} else {
			frontLeft = machine.getChildNamed(SpatialNames.Machine.SHIMS[0], false);
			frontRight = machine.getChildNamed(SpatialNames.Machine.SHIMS[1], false);
			backLeft = machine.getChildNamed(SpatialNames.Machine.SHIMS[2], false);
			backRight = machine.getChildNamed(SpatialNames.Machine.SHIMS[3], false);
			initialward = sInitialShimsTrain;
			left = 0;
			right = 3;
		}
		ScriptedTransform[] traces = new ScriptedTransform[4];
		
			ScriptedTransform transform0 = new ScriptedTransform("moveShimFL");
			transform0.setSpatial(frontLeft);
			transform0.setStartTranslation(initialward[left].clone().add(-0.1f, 0, 0));
			transform0.setStartRotation(frontLeft.getLocalRotation());
			transform0.setEndTranslation(initialward[left].clone());
			traces[0] = transform0;
			
			ScriptedTransform transform1 = new ScriptedTransform("moveShimFR");
			transform1.setSpatial(frontRight);
			transform1.setStartTranslation(initialward[1].clone().add(0.1f, 0, 0));
			transform1.setStartRotation(frontRight.getLocalRotation());
			transform1.setEndTranslation(initialward[1].clone());
			traces[1] = transform1;

			ScriptedTransform transform2 = new ScriptedTransform("moveShimBL");
			transform2.setSpatial(backLeft);
			transform2.setStartTranslation(initialward[2].clone().add(-0.1f, 0, 0));
			transform2.setStartRotation(backLeft.getLocalRotation());
			transform2.setEndTranslation(initialward[2].clone());
			traces[2] = transform2;
			
			ScriptedTransform transform3 = new ScriptedTransform("moveShimBR");
			transform3.setSpatial(backRight);
			transform3.setStartTranslation(initialward[right].clone().add(0.1f, 0, 0));
			transform3.setStartRotation(backRight.getLocalRotation());
			transform3.setEndTranslation(initialward[right].clone());
			traces[3] = transform3;

		return traces;
	}
	

	/**
	 * Slides the front pair and the back pair separately, each only when its value's magnitude
	 * exceeds 0.00005, and otherwise leaves their array slots null. Only the sign matters, not the
	 * size.
	 */
	public static ScriptedTransform[] moveShims(Node machine, final float frontShims, final float backShims) {
		Log.d(TAG, "moveShims(" + machine.getName() + ", " + frontShims + ", " + backShims + ")");

		Spatial frontLeft = null;
		Spatial frontRight = null;
		Spatial backLeft = null;
		Spatial backRight = null;
		Vector3f[] initialward = null;
		int left = 0;
		int right = 0;
		
		if (machine.getName().equals(SpatialNames.MACHINES[START_MACHINE])) {
			frontLeft = machine.getChildNamed(SpatialNames.StartMachine.SHIMS[3], false);
			frontRight = machine.getChildNamed(SpatialNames.StartMachine.SHIMS[1], false);
			backLeft = machine.getChildNamed(SpatialNames.StartMachine.SHIMS[2], false);
			backRight = machine.getChildNamed(SpatialNames.StartMachine.SHIMS[0], false);
			initialward = sInitialShimsStart;
			left = 3;
			right = 0;
		} else {
			frontLeft = machine.getChildNamed(SpatialNames.Machine.SHIMS[0], false);
			frontRight = machine.getChildNamed(SpatialNames.Machine.SHIMS[1], false);
			backLeft = machine.getChildNamed(SpatialNames.Machine.SHIMS[2], false);
			backRight = machine.getChildNamed(SpatialNames.Machine.SHIMS[3], false);
			initialward = sInitialShimsTrain;
			left = 0;
			right = 3;
		}
		ScriptedTransform[] traces = new ScriptedTransform[4];
		
		// A negative value moves the shims out from rest, left by -0.1 and right by +0.1. A
		// positive value moves them from that offset back to rest: frontShims -0.2 moves
		// front-left from rest to rest - 0.1, and 0.3 moves it from rest - 0.1 to rest.
		if (Math.abs(frontShims) > 0.00005f) {
			ScriptedTransform transform0 = new ScriptedTransform("moveShimFL");
			transform0.setSpatial(frontLeft);
			transform0.setStartTranslation((frontShims < 0) ? 
					initialward[left].clone() : initialward[left].clone().add(-0.1f, 0, 0));
			transform0.setStartRotation(frontLeft.getLocalRotation());
			transform0.setEndTranslation(initialward[left].clone().add((frontShims < 0) ? -0.1f : 0, 0, 0));
			traces[0] = transform0;
			
			ScriptedTransform transform1 = new ScriptedTransform("moveShimFR");
			transform1.setSpatial(frontRight);
			transform1.setStartTranslation((frontShims < 0) ? 
					initialward[1].clone() : initialward[1].clone().add(0.1f, 0, 0));
			transform1.setStartRotation(frontRight.getLocalRotation());
			transform1.setEndTranslation(initialward[1].clone().add((frontShims < 0) ? 0.1f : 0, 0, 0));
			traces[1] = transform1;
		}

		if (Math.abs(backShims) > 0.00005f) {
			ScriptedTransform transform2 = new ScriptedTransform("moveShimBL");
			transform2.setSpatial(backLeft);
			transform2.setStartTranslation((backShims < 0) ? 
					initialward[2].clone() : initialward[2].clone().add(-0.1f, 0, 0));
			transform2.setStartRotation(backLeft.getLocalRotation());
			transform2.setEndTranslation(initialward[2].clone().add((backShims < 0) ? -0.1f : 0, 0, 0));
			traces[2] = transform2;
			
			ScriptedTransform transform3 = new ScriptedTransform("moveShimBR");
			transform3.setSpatial(backRight);
			transform3.setStartTranslation((backShims < 0) ? 
					initialward[right].clone() : initialward[right].clone().add(0.1f, 0, 0));
			transform3.setStartRotation(backRight.getLocalRotation());
			transform3.setEndTranslation(initialward[right].clone().add((backShims < 0) ? 0.1f : 0, 0, 0));
			traces[3] = transform3;
		}

		return traces;
	}

	/**
	 * Same target as moveMeasuringUnitTo, a coupling position plus a fixed Y offset, but it finds
	 * the machine through fixedResult's parent and builds a plain ScriptedTransform.
	 */
	@Deprecated
	public static ScriptedTransform moveResultTo(Geometry fixedResult, int iCoupling) {
		Log.d(TAG, "moveResultTo(" + fixedResult.getName() + ", " + iCoupling + ")");
		
		Node machine = (Node) ((Node) fixedResult.getParent())
					.getChildNamed(SpatialNames.MACHINES[iCoupling + 1], false);
		Node coupling = (Node) machine.getChildNamed("_0-0034_Koppling25x60_1", false);

		Vector3f cpos = coupling.getLocalTranslation().add(0, -0.058781996f, 0);
		
		ScriptedTransform transform = new ScriptedTransform("moveHorizontalResultTo(" + fixedResult.getName() + ", " + iCoupling + ")");
		transform.setSpatial(fixedResult);
		transform.setStartTranslation(fixedResult.getLocalTranslation().clone());
		transform.setEndTranslation(machine.getLocalTranslation().add(cpos));
		transform.setVectorInterpolationFactor(ANIMATION_SCALING);
		
		return transform;
	}

	/**
	 * This method and checkShowRightArrows make the arrow visible at once and return null instead
	 * of a fading transform.
	 */
	public static ScriptedTransform checkShowLeftArrows(Node trainR) {
		Spatial s = MachineTrainApplication.getLeftArrow(trainR);
		s.setVisible(true);
		return null;
	}

	public static ScriptedTransform checkShowRightArrows(Node trainR) {
		Spatial s = MachineTrainApplication.getRightArrow(trainR);
		s.setVisible(true);
		return null;
	}



}
