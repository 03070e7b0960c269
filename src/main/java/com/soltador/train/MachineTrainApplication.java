/*
 * Prepares a loaded 3D scene of a machine train, maintains a launcher shortcut for resuming work,
 * and edits the train's couplings and components while saving the edited values to the default
 * shared preferences. The scene is set up in onSceneLoaded through setupScene, which runs its
 * steps in a fixed order: first the root node and the renaming of the first two machines, then the
 * cloned foundation and machines, the shared result material before the papers and plaques that
 * use it, then arrows, pointers, bolts and per-machine materials. Initial translations of shims,
 * bolts, arrows and pointers are copied into static fields of Transforms while the scene is set
 * up, and the static getters later find spatials by the names assigned here. The static mRootNode
 * is shared by all setup steps, so setupRootNode must run before them.
 */
package com.soltador.train;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDex;

import com.soltador.common.application.TksaApplication;
import com.soltador.common.fragment.EditTolerancesFragment;
import com.soltador.opengllib.math.Quaternion;
import com.soltador.opengllib.math.Vector3f;
import com.soltador.opengllib.shader.AdvancedMaterial;
import com.soltador.opengllib.shader.Material;
import com.soltador.opengllib.shader.NoEnvMaterial;
import com.soltador.opengllib.spatial.Geometry;
import com.soltador.opengllib.spatial.Mesh;
import com.soltador.opengllib.spatial.Node;
import com.soltador.opengllib.spatial.Spatial;
import com.soltador.train.gl.script.SpatialNames;
import com.soltador.train.gl.script.Transforms;
import com.soltador.train.objects.MachineComponent;
import com.soltador.train.objects.MachineCoupling;
import com.soltador.train.objects.MachineTrain;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Gets the loaded scene through the onSceneLoaded override, and its edit methods change the
 * MachineTrain returned by getMachine() and save each change under a preference key.
 */
public class MachineTrainApplication extends TksaApplication {
	private static final String TAG = MachineTrainApplication.class.getSimpleName();
	/**
	 * Default length for every coupling and component added when the train grows, and the F2-to-C
	 * length given to the old last component in that case.
	 */
	private static final double DEFAULT_DISTANCE = 0.1d;
	
	/**
	 * These three flags set the starting visibility of the adjustment arrows, fixed position
	 * pointers and rotation arrows during setup; all are false, so those spatials start hidden.
	 */
	private static final boolean ADJUSTMENT_ARROWS_VISIBLE = false;
	private static final boolean FIXED_POSITIONS_VISIBLE = false;
	private static final boolean ROTATION_ARROWS_VISIBLE = false;

	/**
	 * Assigned by setupRootNode and read by every later setup step, so it must be set before any
	 * of them runs.
	 */
	private static Node mRootNode;
	
	/**
	 * Created by setupResultMaterial; result papers and plaques each receive their own clone of
	 * it, so it must exist before setupResultPapers and the plaque code in setupScene.
	 */
	private NoEnvMaterial mResultMaterial;

	/**
	 * Clears every dynamic shortcut of the app, not only the one with id "resume" that
	 * addResumeShortcut creates.
	 */
	@Override
	protected void removeResumeShortcut() {
		Log.v(TAG, "removeResumeShortcut()");
		ShortcutManager sm = getSystemService(ShortcutManager.class);
		sm.removeAllDynamicShortcuts();
	}

	@Override
	protected void attachBaseContext(Context base) {
		// MultiDex.install runs after the base context is attached, because it needs that context.
		super.attachBaseContext(base);
		MultiDex.install(this);
	}
	
	/**
	 * Builds one shortcut with id "resume" that opens GridActivity with the extra "shortcut" set
	 * to "resume_alignment"; the id decides whether an existing shortcut is updated or a new one
	 * added.
	 */
	@Override
	public void addResumeShortcut() {
		Log.v(TAG, "addResumeShortcut()");
		ShortcutManager sm = getSystemService(ShortcutManager.class);

		Bitmap iconBitmap = ImageHelper.readBitmap(ImageHelper.generateFullPath(this, "measurement_miniature"));
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setPackage(getPackageName());
		// Package and class name pin the intent to GridActivity inside this app, so no other app
		// can receive it.
		intent.setClassName(getApplicationContext().getPackageName(), GridActivity.class.getCanonicalName());
		intent.putExtra("shortcut", "resume_alignment");
		intent.addCategory("android.shortcut.conversation");

		ShortcutInfo.Builder shortcutInfoBuilder = new ShortcutInfo.Builder(this, "resume")
			.setShortLabel(getString(R.string.MenuResumeKey))
			.setLongLabel(getString(R.string.MenuResumeKey))
			.setDisabledMessage(getString(R.string.MenuDisabledResumeKey))
			.setIntent(intent);

		if (iconBitmap != null) shortcutInfoBuilder.setIcon(Icon.createWithBitmap(iconBitmap));
		
		ShortcutInfo shortcutInfo = shortcutInfoBuilder.build();
		
		// The current shortcuts
		List<ShortcutInfo> currentShortcuts = sm.getDynamicShortcuts();
		
		boolean dynamicShortcutExists = false;
		
		// Check if the given shortcut exists and needs to be updated
		for (int i = 0; i < currentShortcuts.size(); i++) {
			// Shortcut ids are compared as strings; the first match is enough, because dynamic
			// shortcut ids are unique.
			if (currentShortcuts.get(i).getId().equals(shortcutInfo.getId())) {
				dynamicShortcutExists = true;
				break;
			}
		}
		
		// updateShortcuts only changes shortcuts that already exist, so the loop above decides
		// between updating and adding; adding a second "resume" shortcut is never attempted.
		if (dynamicShortcutExists) {
			sm.updateShortcuts(Arrays.asList(shortcutInfo));
		} else {
			sm.addDynamicShortcuts(Arrays.asList(shortcutInfo));
		}
	}
	
	/**
	 * Runs when the scene is loaded; all setup work happens in setupScene.
	 */
	@Override
	protected void onSceneLoaded(Node scene) {
		Log.v(TAG, "onSceneLoaded()");
		setupScene(scene);
	}

	/**
	 * Steps run in this order because each needs the names or objects made by the ones before:
	 * machine lookups need the renames in setupRootNode, and the papers need mResultMaterial.
	 */
	private void setupScene(Node scene) {
		Log.v(TAG, "setupScene()");

		setupRootNode(scene);
		setupFoundations();
		// Clones machines 2 to 5 from machine 1, which setupRootNode has just renamed.
		setupMachines();
		setupResultMaterial();
		setupResultPapers();
		setupRotationArrows();
		setupAdjustmentArrows(scene);
		setupFixedPositions(scene);

		// Bolts
		for (int i = 0; i < 6; i++) {
			// Six machines, indices 0 to 5, each with four bolts; this loop runs after
			// setupMachines because it needs the cloned machines.
			setupBolts(scene, i);
		}
		
		// Initialize materials
		AdvancedMaterial metallicMaterial = new AdvancedMaterial();
		// Templates for the shims; every shim receives its own clone, so the shims can be
		// recolored one at a time.
		metallicMaterial.setSpecularFactor(0f);
		AdvancedMaterial blackMaterial = new AdvancedMaterial();
		blackMaterial.setSpecularFactor(0f);
		NoEnvMaterial plaquesMaterial = new NoEnvMaterial();
		plaquesMaterial.setSpecularFactor(0f);
		plaquesMaterial.setUseLighting(false);

		// For each machine
		for (int i = 0; i < SpatialNames.MACHINES.length; i++) {
			// Machine 0 is found by the start machine name set and all others by the common
			// machine name set, which is why the branches below use different name arrays.
			Node machine = (Node) mRootNode.getChildNamed(SpatialNames.MACHINES[i], false);
			Material eMaterial;
			
			// Start machine
			if (i == 0) {
				// One clone of the material of ENGINE_PARTS[1] is shared by every engine part of
				// this machine, so recoloring it changes the whole engine at once while other
				// machines keep their own.
				eMaterial = ((Geometry) machine.getChildNamed(SpatialNames.StartMachine.ENGINE_PARTS[1], false)).getMaterial().clone();

				// Engine parts
				for (int j = 0; j < SpatialNames.StartMachine.ENGINE_PARTS.length; j++)
					((Geometry) machine.getChildNamed(SpatialNames.StartMachine.ENGINE_PARTS[j], false)).setMaterial(eMaterial);

				// Shims
				for (int j = 0; j < SpatialNames.StartMachine.SHIMS.length; j++) {
					// Each shim's position before any move is saved into sInitialShimsStart[j], so
					// the shim can later be put back to where the model had it.
					Geometry shim = ((Geometry) machine.getChildNamed(SpatialNames.StartMachine.SHIMS[j], false));

					Transforms.sInitialShimsStart[j] = shim.getLocalTranslation().clone();

					// Per the getShim helpers below, SHIMS[3] and SHIMS[2] of the start machine
					// are the front-left and back-left shims, so the left shims get the metallic
					// material and the right ones the black one.
					if (shim.getName().equals(SpatialNames.StartMachine.SHIMS[3]) || shim.getName().equals(SpatialNames.StartMachine.SHIMS[2])) {
						shim.setMaterial(metallicMaterial.clone());
					} else {
						shim.setMaterial(blackMaterial.clone());
					}
				}

				// Washers
				setupWashers(machine, SpatialNames.StartMachine.WASHERS);
				
				// Axises
				setupAxises(machine, SpatialNames.StartMachine.AXIS);

				// Plaques
				Geometry plaque = (Geometry) machine.getChildNamed("Plane1", false);
				// The plane is renamed to PLAQUES[i], so later lookups must use that name and not
				// "Plane1"; the plaque gets its own clone of the result material and is shown.
				plaque.setName(SpatialNames.PLAQUES[i]);
				plaque.setMaterial(mResultMaterial.clone());
				plaque.setVisible(true);

			} else {
				// Same sharing of engine materials as for the start machine, using the common
				// machine names.
				eMaterial = ((Geometry) machine.getChildNamed(SpatialNames.Machine.ENGINE_PARTS[1], false)).getMaterial().clone();
	
				// Engine parts
				for (int j = 0; j < SpatialNames.Machine.ENGINE_PARTS.length; j++)
					((Geometry) machine.getChildNamed(SpatialNames.Machine.ENGINE_PARTS[j], false)).setMaterial(eMaterial);
	
				// Shims
				for (int j = 0; j < SpatialNames.Machine.SHIMS.length; j++) {
					Geometry shim = ((Geometry) machine.getChildNamed(SpatialNames.Machine.SHIMS[j], false));

					// Every non-start machine writes into the same sInitialShimsTrain slots, so
					// after the loop they hold the translations of the last machine processed.
					Transforms.sInitialShimsTrain[j] = shim.getLocalTranslation().clone();

					// For the common machines SHIMS[0] and SHIMS[2] are front left and back left,
					// so again the left shims are metallic.
					if (shim.getName().equals(SpatialNames.Machine.SHIMS[0]) || shim.getName().equals(SpatialNames.Machine.SHIMS[2])) {
						shim.setMaterial(metallicMaterial.clone());
					} else {
						shim.setMaterial(blackMaterial.clone());
					}
				}

				// Washers
				setupWashers(machine, SpatialNames.Machine.WASHERS);
				
				// Axises
				setupAxises(machine, SpatialNames.Machine.AXIS);

				// Coupling
				Node coupling = (Node) machine.getChildNamed("_0-0034_Koppling25x60_1", false);

				// Only the coupling nodes of non-start machines are set up here, which matches
				// getCoupling mapping coupling k to machine k + 1.
				Material cMaterial1 = ((Geometry) coupling.getChild(0)).getMaterial().clone();
				Material cMaterial3 = ((Geometry) coupling.getChild(2)).getMaterial().clone();

				// Children 0 and 1 share one cloned material, and child 2 gets its own, so the
				// first two parts always change color together.
				coupling.getChild(0).setMaterial(cMaterial1);
				coupling.getChild(1).setMaterial(cMaterial1);
				coupling.getChild(2).setMaterial(cMaterial3);
				
				// Plaques
				Geometry plaque = (Geometry) machine.getChildNamed("Plane2", false);
				// Each non-start machine is searched in its own node, so each one's "Plane2"
				// receives that machine's PLAQUES entry.
				plaque.setName(SpatialNames.PLAQUES[i]);
				plaque.setMaterial(mResultMaterial.clone());
				plaque.setVisible(true);
			}
		}

		// Called once after all local translations and rotations have changed, so their effect
		// reaches the rest of the scene graph.
		mRootNode.updateTransforms();
	}

	private void setupRootNode(Node scene) {
		Log.v(TAG, "setupRootNode()");
		mRootNode = getRootNode(scene);

		// These two renames must come before setupMachines, which looks up MACHINES[1] to clone
		// it, and before any getter that finds machines by MACHINES names.
		mRootNode.getChildNamed("_0-0064_MotorTrain_1", false).setName(SpatialNames.MACHINES[0]);
		mRootNode.getChildNamed("_0-0064_MotorTrain_2", false).setName(SpatialNames.MACHINES[1]);
		
		// Logs the whole tree under the root; it only reads the tree.
		getNodeInformation(mRootNode);
	}

	private void setupFoundations() {
		Log.v(TAG, "setupFoundations()");
		// Adds one more foundation
		Geometry foundation = (Geometry) mRootNode.getChildNamed(SpatialNames.FOUNDATIONS[0], false);
		// The cloned foundation is attached to the same parent as the first one.
		Node parentNode = (Node) foundation.getParent();
		Material baseMaterial = foundation.getMaterial();
		// The first foundation gets its own clone of the material, so it and the copy can be
		// colored separately.
		foundation.setMaterial(baseMaterial.clone());
		// Detaching and then attaching at index 0 moves the foundation to the front of its
		// parent's child list.
		parentNode.detachChild(foundation);
		parentNode.attachChild(foundation, 0);

		Geometry foundation2 = foundation.clone();
		foundation2.setMaterial(baseMaterial.clone());
		foundation2.setName(SpatialNames.FOUNDATIONS[1]);
		// Attaching the copy at index 0 afterwards puts it before the first foundation.
		parentNode.detachChild(foundation2);
		parentNode.attachChild(foundation2, 0);
		// After the transform and rotation are copied, the translation is set to the first
		// foundation's translation moved 1.365 down the y axis.
		foundation2.setLocalTransform(foundation.getLocalTransform().clone());
		foundation2.setLocalRotation(foundation.getLocalRotation().clone());
		foundation2.setLocalTranslation(foundation.getLocalTranslation().add(0f, -1.365f, 0f));
	}

	private void setupMachines() {
		Log.v(TAG, "setupMachines()");
		// Adds new machines, each cloned from the previous one and moved below it
		for (int i = 2; i < 6; i++) {
			// Each new machine is cloned from the one just made, so the lookup of MACHINES[i - 1]
			// works only if the previous pass attached it.
			Node previousMachine = (Node) mRootNode.getChildNamed(SpatialNames.MACHINES[i - 1], false);
			Node newMachine = previousMachine.clone(SpatialNames.MACHINES[i]);
			// Offsets add up: machine k ends at machine 1's y minus 0.455 × (k − 1), so machine 5
			// is 4 × 0.455 = 1.82 below machine 1.
			newMachine.setLocalTranslation(previousMachine.getLocalTranslation().add(0f, -0.455f, 0f));
			// Attaching after the previous machine keeps the machines in index order among the
			// root's children.
			mRootNode.attachChildAfter(newMachine, previousMachine);
		}
	}

	private void setupRotationArrows() {
		Log.v(TAG, "setupRotationArrows()");
		Node rotating = (Node) mRootNode.getChildNamed("Rotating", false);

		Geometry rotationLeft = (Geometry) rotating.getChildNamed("_0-0034_RotationRedLeft_1", false);
		// Each arrow gets a new material with no specular light and starts hidden by
		// ROTATION_ARROWS_VISIBLE.
		rotationLeft.setMaterial(new NoEnvMaterial());
		rotationLeft.setVisible(ROTATION_ARROWS_VISIBLE);
		((NoEnvMaterial) rotationLeft.getMaterial()).setSpecularFactor(0f);

		// Sets an absolute translation of y = -0.065 on the arrow node, replacing the model's
		// value instead of adding to it.
		rotating.setLocalTranslation(new Vector3f(0f, -0.065f, 0f));

		Geometry rotationRight = (Geometry) rotating.getChildNamed("_0-0034_RotationRedRight_1", false);
		rotationRight.setVisible(ROTATION_ARROWS_VISIBLE);
		rotationRight.setMaterial(new NoEnvMaterial());
		((NoEnvMaterial) rotationRight.getMaterial()).setSpecularFactor(0f);
	}

	private void setupAdjustmentArrows(Node scene) {
		Log.v(TAG, "setupAdjustmentArrows()");
		// One unlit yellow template (RGBA 1, 1, 0, 1) with no specular light; every arrow receives
		// its own clone.
		NoEnvMaterial material = new NoEnvMaterial();
		material.setSpecularFactor(0f);
		material.setUseLighting(false);
		material.setColor(new float[]{1f, 1f, 0f, 1f});

		// New lists on each setup; entry i holds the starting translation of arrow name i, in the
		// order of the name arrays, and the getArrow…Translation0 methods read them.
		Transforms.sAdjustmentHorizontalTranslations = new ArrayList<>();
		Transforms.sAdjustmentVerticalTranslations = new ArrayList<>();

		Geometry geometry;

		for (int i = 0; i < SpatialNames.AdjustmentArrows.HORIZONTAL.length; i++) {
			// Saving the translation before any other change keeps the model's own starting
			// position.
			geometry = (Geometry) getHorizontalArrow(scene, i);
			Transforms.sAdjustmentHorizontalTranslations.add(geometry.getLocalTranslation().clone());
			geometry.setVisible(ADJUSTMENT_ARROWS_VISIBLE);
			geometry.setMaterial(material.clone());
		}

		for (int i = 0; i < SpatialNames.AdjustmentArrows.VERTICAL.length; i++) {
			geometry = (Geometry) getVerticalArrow(scene, i);
			Transforms.sAdjustmentVerticalTranslations.add(geometry.getLocalTranslation().clone());
			geometry.setVisible(ADJUSTMENT_ARROWS_VISIBLE);
			geometry.setMaterial(material.clone());
		}
	}

	/**
	 * Walks the tree depth first: a Node is searched again inside, and for a Geometry its vertex
	 * and index counts are logged, plus the mesh identifier when a mesh exists.
	 */
	private void getNodeInformation(Node node) {
		List<Spatial> children = node.getChildren();

		for (Spatial spatial : children) {
			Log.v(TAG, "getNodeInformation"
					+ " () name: " + spatial.getName()
					+ " parent: " + spatial.getParent().getName()
					+ " visible: " + spatial.isVisible()
					+ " LocalTranslation " + spatial.getLocalTranslation()
					+ " LocalRotation: " + spatial.getLocalRotation()
					+ " Transform: " + spatial.getLocalTransform()
			);

			if (spatial instanceof Node) {
				getNodeInformation((Node) spatial);
			} else if (spatial instanceof Geometry) {
				Geometry geometry = (Geometry) spatial;

				Mesh mesh = geometry.getMesh();
				Log.v(TAG, "getNodeInformation()"
						+ " name: " + geometry.getName()
						+ " numVertices: " + geometry.getNumVertices()
						+ " numIndices: " + geometry.getNumIndices()
				);

				if (mesh != null) {
					Log.v(TAG, "getNodeInformation() mesh identifier: " + mesh.getMeshIdentifier());
				}
			}
		}
	}

	private void setupResultPapers() {
		Log.v(TAG, "setupResultPapers()");
		// Only the first horizontal and vertical papers get the material set directly; later
		// papers are cloned from them.
		mRootNode.getChildNamed(SpatialNames.HORIZONTAL_RESULTS[0], false).setMaterial(mResultMaterial.clone());
		mRootNode.getChildNamed(SpatialNames.VERTICAL_RESULTS[0], false).setMaterial(mResultMaterial.clone());

		// Duplicate and move copies of result papers to new machines
		Geometry resultBase2, resultBase3;

		// Each paper i is cloned from paper i - 1 and placed 0.455 lower, the same step as
		// setupMachines, so the papers follow the machine spacing.
		for (int i = 1; i < SpatialNames.HORIZONTAL_RESULTS.length; i++) {
			resultBase2 = (Geometry) mRootNode.getChildNamed(SpatialNames.HORIZONTAL_RESULTS[i - 1], false);
			// Each source paper is hidden before it is cloned.
			resultBase2.setVisible(false);
			// The clone is given its own name and a copied rotation, so it does not share the
			// source paper's rotation object.
			resultBase3 = resultBase2.clone(true);
			resultBase3.setName(SpatialNames.HORIZONTAL_RESULTS[i]);
			resultBase3.setLocalRotation(resultBase2.getLocalRotation().clone());
			resultBase3.setLocalTranslation(resultBase2.getLocalTranslation().add(0f, -0.455f, 0f));
			mRootNode.attachChild(resultBase3);
		}

		for (int i = 1; i < SpatialNames.VERTICAL_RESULTS.length; i++) {
			resultBase2 = (Geometry) mRootNode.getChildNamed(SpatialNames.VERTICAL_RESULTS[i - 1], false);
			resultBase2.setVisible(false);
			resultBase3 = resultBase2.clone(true);
			resultBase3.setName(SpatialNames.VERTICAL_RESULTS[i]);
			resultBase3.setLocalRotation(resultBase2.getLocalRotation().clone());
			resultBase3.setLocalTranslation(resultBase2.getLocalTranslation().add(0f, -0.455f, 0f));
			mRootNode.attachChild(resultBase3);
		}
	}

	private void setupResultMaterial() {
		Log.v(TAG, "getResultMaterial()");
		// Unlit and without specular light, so results look the same whatever the scene lighting.
		mResultMaterial = new NoEnvMaterial();
		mResultMaterial.setSpecularFactor(0f);
		mResultMaterial.setUseLighting(false);
	}

	private void setupBolts(Node scene, int i) {
		Log.v(TAG, "setupBolts()");
		// One clone of bolt 0's material is shared by the four bolts of machine i.
		Material boltMaterial = ((Geometry) getBolt(scene, i, 0)).getMaterial().clone();

		Geometry bolt;

		for (int j = 0; j < 4; j++) {
			bolt = (Geometry) getBolt(scene, i, j);
			// Saves each bolt's starting translation under [machine][bolt].
			Transforms.sInitialBoltsTranslations[i][j] = bolt.getLocalTranslation().clone();
			bolt.setMaterial(boltMaterial);
		}
	}

	/**
	 * Gives all axis geometries of the machine one shared copy of the first axis material.
	 *
	 * @param machine machine node
	 * @param axises names of the axis geometries
	 */
	private void setupAxises(Node machine, String[] axises) {
		Log.v(TAG, "setupAxises()");
		// The material is cloned from the first axis, so the axes of different machines do not
		// share one material object.
		Geometry geometry = (Geometry) machine.getChildNamed(axises[0], false);
		Material material = geometry.getMaterial().clone();
		
		for (int j = 0; j < axises.length; j++) {
			geometry = (Geometry) machine.getChildNamed(axises[j], false);
			geometry.setMaterial(material);
		}
	}

	private void setupFixedPositions(Node scene) {
		Log.v(TAG, "setupFixedPositions()");
		Spatial fixedPoint;

		float xOffset = 0f;
		// Both pointers are moved 0.04 down the y axis from their model positions.
		float yOffset = -0.04f;
		float zOffset = 0f;

		Vector3f fixedPositionsOffset = new Vector3f(xOffset, yOffset, zOffset);

		// Movable positions
		fixedPoint = getFixedMovable(scene);
		fixedPoint.setVisible(FIXED_POSITIONS_VISIBLE)
				.setLocalTranslation(fixedPoint.getLocalTranslation().clone().add(fixedPositionsOffset));
		// The translation is saved after the offset, so it is the starting point used later.
		Transforms.sInitialFixedMovableTranslation = fixedPoint.getLocalTranslation().clone();

		// Offset rotation by 90 degrees along y axis
		float[] angles = new float[3];
		// The rotation is turned into three angles; toAngles overwrites all three, so the array
		// can be used again for the second pointer.
		fixedPoint.getLocalRotation().clone().toAngles(angles);
		// Subtracting π/2 from the y angle turns the pointer a quarter turn about y before the
		// rotation is rebuilt.
		angles[1] += -(float) Math.PI/2;
		fixedPoint.setLocalRotation(new Quaternion().fromAngles(angles[0], angles[1], angles[2]));
		fixedPoint.setVisible(FIXED_POSITIONS_VISIBLE);

		// Stationary positions
		fixedPoint = getFixedStationary(scene);
		fixedPoint.setVisible(FIXED_POSITIONS_VISIBLE)
				.setLocalTranslation(fixedPoint.getLocalTranslation().clone().add(fixedPositionsOffset));
		// Same offset, save and rotation as for the movable pointer.
		Transforms.sInitialFixedStationaryTranslation = fixedPoint.getLocalTranslation().clone();

		// Offset rotation by 90 degrees along y axis
		fixedPoint.getLocalRotation().clone().toAngles(angles);
		angles[1] += -(float) Math.PI/2;
		fixedPoint.setLocalRotation(new Quaternion().fromAngles(angles[0], angles[1], angles[2]));
		fixedPoint.setVisible(FIXED_POSITIONS_VISIBLE);
	}

	private void setupWashers(Node machine, String[] washers) {
		Log.v(TAG, "setupWashers()");
		Geometry geometry = (Geometry) machine.getChildNamed(washers[0], false);
		// Unlike setupAxises, each washer receives its own clone, so washers can be recolored one
		// at a time.
		Material material = geometry.getMaterial().clone();
		
		for (int j = 0; j < washers.length; j++) {
			geometry = (Geometry) machine.getChildNamed(washers[j], false);
			geometry.setMaterial(material.clone());
		}
	}

	/**
	 * Adds or removes couplings and components until the train has the given number of couplings.
	 * Machine identity, photo, alignment targets and element names are reset.
	 * Added couplings get diameter set to 0.
	 *
	 * @param newCouplings new number of couplings
	 */
	public void editMachineTrainLength(int newCouplings) {
		// Every change of length clears the identity, photo, targets and names; only a call with
		// the current count returns early and keeps them.
		Log.d(TAG, "editMachineTrainLength() " + newCouplings);

		MachineTrain machine = (MachineTrain) getMachine();
		// The number of couplings decides whether the train grows or shrinks.
		int couplings = machine.getCouplings().size();
		
		if (couplings == newCouplings) return;
		if (couplings < newCouplings) {
			// If machine train length is increasing, new values are assumed
			
			// We have different train
			machine.setMachineUuid(null);
			// Clearing id, uuid and tag marks the edited train as a new one.
			machine.setMachineId(null);
			machine.setRawTag(null);
			
			// Remove machine train picture
			machine.setPhotoData(null);
			
			// Remove alignment results
			for (MachineCoupling coupling : machine.getCouplings()) {
				// All four targets of every coupling are set to 0, so no old alignment result
				// remains on the new train.
				coupling.setTargetHorizontalAngle(0.0);
				coupling.setTargetHorizontalOffset(0.0);
				coupling.setTargetVerticalAngle(0.0);
				coupling.setTargetVerticalOffset(0.0);
			}
			
			// Reset element names
			for (int i = 0; i < machine.getComponents().size(); i++)
				machine.getComponents().get(i).setName("");
			
			// When a train is complete, last component length extends from F2 to C
			machine.getComponents().get(machine.getComponents().size() - 1).setLengthF2ToC(DEFAULT_DISTANCE);
			
			// Each added coupling comes with one added component. For example, growing from 2 to 4
			// couplings appends two couplings with diameter 0 and two components with all lengths
			// at DEFAULT_DISTANCE, except F2 to C of the last component, which is 0.
			for (int i = machine.getCouplings().size(); i < newCouplings; i++) {
				// Each pass adds one coupling and one component, so the two lists grow together.
				MachineCoupling coupling = new MachineCoupling(DEFAULT_DISTANCE, DEFAULT_DISTANCE);
				coupling.setDiameter(0.0);
				// The new coupling goes to the end of the list, after the existing ones.
				machine.getCouplings().add(coupling);
				
				// Add new machine using default length values
				if (i < newCouplings - 1)
					machine.getComponents().add(new MachineComponent(DEFAULT_DISTANCE, DEFAULT_DISTANCE, DEFAULT_DISTANCE));
				else
					machine.getComponents().add(new MachineComponent(DEFAULT_DISTANCE, DEFAULT_DISTANCE, 0.0));
			}
		} else {
			// If machine train length is decreasing
			
			// We have different train
			machine.setMachineId(null);
			// The shrink branch clears the same identity, photo, targets and names as the grow
			// branch.
			machine.setMachineUuid(null);
			machine.setRawTag(null);
			
			// Remove machine train picture
			machine.setPhotoData(null);
			
			// Remove alignment results
			for (MachineCoupling coupling : machine.getCouplings()) {
				coupling.setTargetHorizontalAngle(0.0);
				coupling.setTargetHorizontalOffset(0.0);
				coupling.setTargetVerticalAngle(0.0);
				coupling.setTargetVerticalOffset(0.0);
			}
			
			// Reset element names
			for (int i = 0; i < machine.getComponents().size(); i++)
				machine.getComponents().get(i).setName("");
			
			// Removes the last coupling and last component together, once per pass until the count
			// is newCouplings; for 5 to 3 that is two passes.
			do {
				machine.getCouplings().remove(machine.getCouplings().size() - 1);
				machine.getComponents().remove(machine.getComponents().size() - 1);
			} while (machine.getCouplings().size() > newCouplings);
			
			// The last component has no length from F2 to C
			machine.getComponents().get(machine.getComponents().size() - 1).setLengthF2ToC(0.0);
		}
		
		// The new count is saved under "couplings".
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("couplings", newCouplings).apply();
	}
	
	public void editElementNames(String[] elementNames) {
		// Arrays.copyOf cuts extra names or pads with null; for 3 names and 4 components the
		// fourth gets null.
		if (elementNames.length != ((MachineTrain) getMachine()).getComponents().size())
			elementNames = Arrays.copyOf(elementNames, ((MachineTrain) getMachine()).getComponents().size());
		
		// The set keeps each distinct name once and keeps no order.
		Set<String> elementNameSet = new HashSet<>();
		for (int i = 0; i < elementNames.length; i++) {
			 ((MachineTrain) getMachine()).getComponents().get(i).setName(elementNames[i]);
			elementNameSet.add(elementNames[i]);
		}
		
		PreferenceManager.getDefaultSharedPreferences(this).edit().putStringSet("element_names", elementNameSet).apply();
	}
	
	public void editTolerances(int coupling, String maxRpm, double maxAngle, double maxOffset) {
		// The coupling index is used directly on the list of couplings.
		MachineCoupling machineCoupling = ((MachineTrain) getMachine()).getCouplings().get(coupling);
		machineCoupling.setToleranceRpm(maxRpm);
		machineCoupling.setToleranceAngle(maxAngle);
		machineCoupling.setToleranceOffset(maxOffset);
	
		// Stores the position of the matching tolerance level; when no level matches maxRpm, index
		// 0 is stored.
		int rpm = 0;
		for (int i = 0; i < EditTolerancesFragment.ToleranceLevels.values().length; i++) {
			// Levels are compared by their rpm string, and the first match wins.
			if (EditTolerancesFragment.ToleranceLevels.values()[i].rpm.equals(maxRpm)) {
				rpm = i;
				break;
			}
		}
		
		SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// Key is "rpm" followed by the coupling index, e.g. "rpm2" for coupling 2; angle and
		// offset are set only on the model.
		preferences.putInt("rpm" + coupling, rpm);
		preferences.apply();
	}
	
	public void editDistances(int element, int dim, double length) {
		MachineTrain machine = (MachineTrain) getMachine();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// dim 0, 1 and 2 select C to F1, F1 to F2 and F2 to C; any other value changes nothing and
		// saves nothing.
		if (dim == 0) {
			// Each length is saved as a float under its prefix followed by the element index, e.g.
			// "f1_to_f20" for dim 1 of element 0.
			machine.getComponents().get(element).setLengthCToF1(length);
			preferences.edit().putFloat("c_to_f1" + element, (float) length).apply();
		} else if (dim == 1) {
			machine.getComponents().get(element).setLengthF1ToF2(length);
			preferences.edit().putFloat("f1_to_f2" + element, (float) length).apply();
		} else if (dim == 2) {
			machine.getComponents().get(element).setLengthF2ToC(length);
			preferences.edit().putFloat("f2_to_c" + element, (float) length).apply();
		}
	}
	
	public void editDiameter(int element, double diameter) {
		MachineTrain machine = (MachineTrain) getMachine();
		// The diameter is set on the coupling and saved as a float under "GAP_DIAMETER" followed
		// by the index.
		machine.getCouplings().get(element).setDiameter(diameter);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences.edit().putFloat("GAP_DIAMETER" + element, (float) diameter).apply();
	}

	public static Node getRootNode(Node scene) {
		// Each static getter searches the scene it is given, not mRootNode, and runs the search
		// again on every call.
		return (Node) scene.getChildNamed("_0-0064_TKSA_61_Train_3Dmodel_iam", false);
	}
	
	public static Node getStationaryNode(Node scene) {
		return (Node) getRootNode(scene).getChildNamed("LDS_Bracket", false);
	}
	
	public static Node getMovableNode(Node scene) {
		return (Node) getRootNode(scene).getChildNamed("LDM_Bracket", false);
	}

	public static Node getRotationArrows(Node scene) {
		// The rotation arrows are searched with the flag set to true, unlike the plain lookups
		// under the root.
		return (Node) getRootNode(scene).getChildNamed("Rotating", true);
	}

	public static Spatial getLeftArrow(Node scene) {
		return getRotationArrows(scene).getChildNamed("_0-0034_RotationRedLeft_1", false);
	}

	public static Spatial getRightArrow(Node scene) {
		return getRotationArrows(scene).getChildNamed("_0-0034_RotationRedRight_1", false);
	}

	public static Node getFixedPositionsNode(Node scene) {
		return (Node) scene.getChildNamed("_0-0064_FixedAnglePointerTannenbaum2_iam", true);
	}

	public static Spatial getFixedStationary(Node scene) {
		// Position "_pos_2" is the stationary pointer and "_pos_1" the movable one.
		return getFixedPositionsNode(scene).getChildNamed("_pos_2", false);
	}

	public static Spatial getFixedMovable(Node scene) {
		Log.v(TAG, "getFixedM()");
		return getFixedPositionsNode(scene).getChildNamed("_pos_1", false);
	}
	
	public static Spatial getFoundation1(Node scene) {
		Log.v(TAG, "getFoundation1()");
		return getRootNode(scene).getChildNamed(SpatialNames.FOUNDATIONS[0], false);
	}
	
	public static Spatial getFoundation2(Node scene) {
		Log.v(TAG, "getFoundation2()");
		return getRootNode(scene).getChildNamed(SpatialNames.FOUNDATIONS[1], false);
	}
	
	public static Node getMachineNode(Node scene, int index) {
		Log.v(TAG, "getMachineNode() " + index);
		// MACHINES names exist only after setupRootNode and setupMachines have run on the same
		// scene.
		return (Node) getRootNode(scene).getChildNamed(SpatialNames.MACHINES[index], false);
	}

	public static Spatial getVerticalResult(Node scene, int index) {
		Log.v(TAG, "getVerticalResult() " + index);
		return getRootNode(scene).getChildNamed(SpatialNames.VERTICAL_RESULTS[index], false);
	}

	public static Spatial getHorizontalResult(Node scene, int index) {
		return getRootNode(scene).getChildNamed(SpatialNames.HORIZONTAL_RESULTS[index], false);
	}

	public static Spatial getHorizontalArrow(Node scene, int index) {
		return getRootNode(scene).getChildNamed(SpatialNames.AdjustmentArrows.HORIZONTAL[index], true);
	}

	public static Spatial getVerticalArrow(Node scene, int index) {
		return getRootNode(scene).getChildNamed(SpatialNames.AdjustmentArrows.VERTICAL[index], true);
	}
	
	public static Spatial getCoupling(Node scene, int index) {
		// Index + 1 because only non-start machines carry a coupling, so coupling k belongs to
		// machine k + 1.
		return getMachineNode(scene, index + 1).getChildNamed("_0-0034_Koppling25x60_1", false);
	}

	/**
	 * @param machine machine index
	 * @return the front left shim geometry, or null if the machine node is missing
	 */
	public static Spatial getShimFL(Node scene, int machine) {
		// The start machine and the common machines use different shim name arrays, and the index
		// of a given corner differs between them.
		Node machineNode = getMachineNode(scene, machine);
		
		if (machineNode == null) return null;
		
		// Front left is SHIMS[3] on the start machine and SHIMS[0] on the others.
		if (machine == 0)
			return machineNode.getChildNamed(SpatialNames.StartMachine.SHIMS[3], true);
		else
			return machineNode.getChildNamed(SpatialNames.Machine.SHIMS[0], true);
	}
	
	/**
	 * @param machine machine index
	 * @return the front right shim geometry, or null if the machine node is missing
	 */
	public static Spatial getShimFR(Node scene, int machine) {
		Node machineNode = getMachineNode(scene, machine);
		
		if (machineNode == null) return null;
		
		// Front right is SHIMS[1] for both kinds of machine.
		if (machine == 0)
			return machineNode.getChildNamed(SpatialNames.StartMachine.SHIMS[1], true);
		else
			return machineNode.getChildNamed(SpatialNames.Machine.SHIMS[1], true);
	}
	
	/**
	 * @param machine machine index
	 * @return the back left shim geometry, or null if the machine node is missing
	 */
	public static Spatial getShimBL(Node scene, int machine) {
		Node machineNode = getMachineNode(scene, machine);
		
		if (machineNode == null) return null;
		
		// Back left is SHIMS[2] for both; this lookup passes false, unlike the other three
		// corners.
		if (machine == 0)
			return machineNode.getChildNamed(SpatialNames.StartMachine.SHIMS[2], false);
		else
			return machineNode.getChildNamed(SpatialNames.Machine.SHIMS[2], false);
	}
	
	/**
	 * @param machine machine index
	 * @return the back right shim geometry, or null if the machine node is missing
	 */
	public static Spatial getShimBR(Node scene, int machine) {
		Node machineNode = getMachineNode(scene, machine);
		
		if (machineNode == null) return null;
		
		// Back right is SHIMS[0] on the start machine and SHIMS[3] on the others.
		if (machine == 0)
			return machineNode.getChildNamed(SpatialNames.StartMachine.SHIMS[0], true);
		else
			return machineNode.getChildNamed(SpatialNames.Machine.SHIMS[3], true);
	}

	/**
	 * @param machine machine index
	 * @param bolt Bolt index
	 * @return a bolt geometry, or null if the machine node is missing or the bolt index is out of range
	 */
	public static Spatial getBolt(Node scene, int machine, int bolt) {
		Node machineNode = getMachineNode(scene, machine);
		
		if (machineNode == null) return null;
		
		Spatial spatial = null;
		String[] boltNames;
		
		// The start machine has its own bolt names; all others share one array.
		if (machine == 0)
			boltNames = SpatialNames.StartMachine.BOLTS;
		else
			boltNames = SpatialNames.Machine.BOLTS;
		
		// An out-of-range bolt index is logged and gives null, as a missing machine does.
		try {
			spatial = machineNode.getChildNamed(boltNames[bolt], false);
		} catch (IndexOutOfBoundsException exception) {
			Log.e(TAG, exception.getMessage());
		}
		
		return spatial;
	}

	public static Vector3f getArrowHorizontalTranslation0(int index) {
		Vector3f boltTranslation = null;
		
		try {
			// Returns a clone, so callers cannot change the stored starting translation; an
			// out-of-range index is logged and gives null.
			boltTranslation = Transforms.sAdjustmentHorizontalTranslations.get(index).clone();
		} catch (IndexOutOfBoundsException exception) {
			Log.e(TAG, exception.getMessage());
		}
		
		return boltTranslation;
	}
	
	/**
	 * Same as the horizontal case, reading the list of vertical arrow translations.
	 */
	public static Vector3f getArrowVerticalTranslation0(int index) {
		Vector3f boltTranslation = null;
		
		try {
			boltTranslation = Transforms.sAdjustmentVerticalTranslations.get(index).clone();
		} catch (IndexOutOfBoundsException exception) {
			Log.e(TAG, exception.getMessage());
		}
		
		return boltTranslation;
	}
}
