/*
 * Hosts a 3D scene of two measuring units on an OpenGL ES 2 surface and drives it frame by frame.
 * Setup configures the surface and a GLRenderer whose listener is this view. Textures are decoded
 * here and uploaded through callables enqueued onto the GL thread, and setScene later binds them
 * to unit nodes it finds by name. Each call to update, the per-frame hook of the renderer
 * listener, advances two chains of ScriptState objects, applies touch-driven rotation with decay
 * to a wrapper node above the scene, and eases zoom toward a target. Sensor roll, warning and
 * fixed-position inputs only store target quaternions, rolls and update flags, which other code
 * reads through the getters.
 */
package com.soltador.opengllib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;

import com.soltador.common.R;
import com.soltador.common.activity.BaseSensorActivity;
import com.soltador.common.helper.CommonGLHelper;
import com.soltador.common.measurement.listener.IDeviceRotationListener;
import com.soltador.common.object.ShaftWarning;
import com.soltador.common.service.DeviceType;
import com.soltador.math.FloatMath;
import com.soltador.opengllib.math.Quaternion;
import com.soltador.opengllib.math.Vector3f;
import com.soltador.opengllib.renderer.GLRenderer;
import com.soltador.opengllib.renderer.IRendererListener;
import com.soltador.opengllib.script.HideSpatial;
import com.soltador.opengllib.script.ScriptState;
import com.soltador.opengllib.shader.AbstractMaterial;
import com.soltador.opengllib.shader.AdvancedMaterial;
import com.soltador.opengllib.shader.SimpleTexturedMaterial;
import com.soltador.opengllib.spatial.Geometry;
import com.soltador.opengllib.spatial.Node;
import com.soltador.opengllib.spatial.ScreenCover;
import com.soltador.opengllib.spatial.Spatial;
import com.soltador.utilities.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Abstract GLSurfaceView class for TKSA apps. Inherit from this class to include common movements, receiving
 * updates etc. in sub-classes and setting scenes etc. Sub-classes that need to do something in the OpenGL thread
 * can enqueue work through {@link #enqueue(Callable)}.
 * 
 */
public abstract class AbstractGLSurfaceView extends GLSurfaceView implements IRendererListener,
		ShaftWarning.ShaftWarningListener, IDeviceRotationListener {

	public static final float			PI						= 3.1415927f;
	/**
	 * Derived from the float PI so that the wrap and clamp bounds used in update stay consistent
	 * with it.
	 */
	private static final float			TWO_PI					= 2.0f * PI;
	public static final float			HALF_PI					= 0.5f * PI;

	private static final String			TAG						= AbstractGLSurfaceView.class.getSimpleName();
	/**
	 * Opaque light grey as RGBA, handed to the renderer during setup.
	 */
	private static final float[]		BACKGROUND_COLOR		= new float[] { 0.93f, 0.93f, 0.93f, 1.0f };

	/**
	 * Filled by loadFixedPosition, which setScene runs only when the uses_fixed_positions resource
	 * is true; until then these stay null, and setFirstmeasurement and setFixedPositionArrowRoll
	 * dereference them.
	 */
	protected Spatial					mFixedPositionArrowsM;
	protected Spatial					mFixedPositionArrowsS;
	/**
	 * Head of a singly linked chain of scripts: queueScript appends at the tail, update advances
	 * the head one state at a time.
	 */
	protected ScriptState				mCurrentScriptState;
	protected Node						mScene;
	protected GLRenderer				mRenderer;
	private float						mDefaultZoom;
	private boolean						mShouldRenderContinuously;
	private boolean						mVisible;
	private ScreenCover					mScreenCover;
	/**
	 * The four unit nodes are found by name in loadUnits; setActiveUnit keeps one variant pair
	 * attached and visible and detaches the other.
	 */
	private Node						mMovable51;
	private Node						mMovable71;
	private Node						mStationary51;
	private Node						mStationary71;
	protected Node						mMovablePart;
	protected Node						mStationaryPart;
	private boolean						mUnitsLoaded;
	/**
	 * Wrapper between the renderer root and the scene. User and script rotations are set on this
	 * node, so the scene's own local transforms are never overwritten.
	 */
	private Node						mUserMovementNode		= new Node("UserMovementNode");

	private boolean						mInDefaultPosition		= true;
	private boolean						mAllowFreeRotation		= false;
	/**
	 * velocityX is fed by vertical drags and changes mRotationY; velocityY is fed by horizontal
	 * drags and changes mRotationZ.
	 */
	private float						velocityX				= 0.0f;
	private float						velocityY				= 0.0f;
	private float						velocityMaxSpeed		= 10.0f;
	private float						mLastX					= 0.0f;
	private float						mLastY					= 0.0f;
	private float						mRotationX;
	private float						mRotationY;
	private float						mRotationZ;
	/**
	 * -1 means no bound, so a bound of exactly -1 cannot be expressed and is treated as unset.
	 */
	private float						mRotationZMin			= -1;
	private float						mRotationZMax			= -1;
	/**
	 * Scratch quaternion reused each frame instead of allocating a new one.
	 */
	private Quaternion					mTempRotation			= new Quaternion();
	private List<IGLViewListener>		mGLViewListeners		= new ArrayList<IGLViewListener>();
	private float						mCurrentZoom;
	private float						mTargetZoom;
	protected ScriptState.Callback		mCallbackForScript;
    /**
     * Read when a setActiveUnit callable runs, not when it is queued, so the latest value wins.
     */
    private boolean mUsingTksa71 = true;
	protected boolean					mFirstMeasurement		= true;

    /**
     * Set by onWarning for the three states that leave no detector values, cleared for any other
     * state.
     */
    protected boolean mNoDetectorValues = false;

	private float						mMovableRoll			= 0;
	private float						mStationaryRoll			= 0;
	/**
	 * Targets written by the sensor and fixed-position setters and handed out by the getters; this
	 * class never applies them to nodes itself.
	 */
	private Quaternion					mTargetRotationMovable	= new Quaternion();
	private Quaternion					mTargetRotationStationary= new Quaternion();
	private Quaternion					mTargetFixedPositionRotationM= new Quaternion();
	private Quaternion					mTargetFixedPositionRotationS= new Quaternion();
	private Quaternion					mTargetRotationArrows	= new Quaternion();

	private CommonGLHelper				mCommonGLHelper			= new CommonGLHelper();


	protected ScriptState				mArrowState;

	/**
	 * Texture ids keyed by name. They are filled by the callable queued in loadUnitTextures and
	 * read on the GL thread by the callable queued in setScene.
	 */
	protected Map<String, Integer>		mTextureMap				= new HashMap<String, Integer>();

	private boolean						mUpdateRotationMoving;
	private boolean						mUpdateRotationStationary;
	private boolean						mUpdateFixedPositionRotationM;
	private boolean						mUpdateFixedPositionRotationS;

    protected boolean                   mUsesFixedPosition      = false;

	/**
	 * Arrow roll used until setFixedPositionArrowRoll replaces it.
	 */
	private float						fixedPositionArrowRoll	= FloatMath.HALF_PI;

	public AbstractGLSurfaceView(Context context) {
		super(context);
		_AbstractGLSurfaceView(context);
		// Unless a subclass's readResources calls setDefaultZoom, mDefaultZoom is still 0 here.
		mRenderer.setViewFrustum(mDefaultZoom);
	}

	public AbstractGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_AbstractGLSurfaceView(context);
		mRenderer.setViewFrustum(mDefaultZoom);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only after loadUnits has run. Any unit node without a parent is reattached, so after a
		// pause both variants sit in the graph again, whatever setActiveUnit detached. Their
		// visibility flags are left as they were.
		if (mUnitsLoaded) {
			if (mStationary51 != null && mStationary51.getParent() == null) {
				mStationaryPart.attachChild(mStationary51);
			}
			if (mStationary71 != null && mStationary71.getParent() == null) {
				mStationaryPart.attachChild(mStationary71);
			}
			if (mMovable51 != null && mMovable51.getParent() == null) {
				mMovablePart.attachChild(mMovable51);
			}
			if (mMovable71 != null && mMovable71.getParent() == null) {
				mMovablePart.attachChild(mMovable71);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		android.util.Log.d(TAG, "onResume: ");
	}

	/**
	 * The base GL constructor work, called by sub-classes constructors.
	 * 
	 * @param context
	 */
	protected void _AbstractGLSurfaceView(Context context) {
        Log.d(TAG, "_AbstractGLSurfaceView()");

        // The preference is consulted only when the app's resource flag allows fixed positions;
        // otherwise mUsesFixedPosition stays false.
        if (getResources().getBoolean(R.bool.uses_fixed_positions)) {
            mUsesFixedPosition = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("fixed_positions", false);
        }

		// The client version and config chooser must be set before setRenderer, because
		// GLSurfaceView rejects these calls once a renderer is attached.
		setEGLContextClientVersion(2);
		setEGLConfigChooser(new MultisampleConfigChooser());
		// Keeps the EGL context across pauses where the device allows it, so uploaded texture ids
		// can stay valid.
		setPreserveEGLContextOnPause(true);
		getHolder().setFormat(PixelFormat.RGB_565);
		mRenderer = new GLRenderer();
		mRenderer.setBackgroundColor(BACKGROUND_COLOR[0], BACKGROUND_COLOR[1], BACKGROUND_COLOR[2], BACKGROUND_COLOR[3]);
		readResources();
		mRenderer.setRendererListener(this);
		setRenderer(mRenderer);
		// setRenderMode is only allowed after setRenderer, so this comes last. Because mVisible
		// starts false, the view starts in render-when-dirty mode.
		setShouldRenderContinuously(false);
	}

	/**
	 * Load textures from resources.
	 */
	protected void readResources() {
		Log.d(TAG, "readResources()");
		// A subclass that overrides readResources must call super, or the unit textures are never
		// loaded.
		loadUnitTextures();
	}

	private void loadUnitTextures() {
		Log.d(TAG, "loadUnitTextures()");
		BitmapFactory.Options o = new BitmapFactory.Options();
		// inScaled false keeps each bitmap at its stored pixel size instead of scaling it to the
		// screen density.
		o.inScaled = false;

		final Bitmap envMapBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.environment_map, o);

		final Bitmap panelTextureS51Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.panel_s, o);
		final Bitmap panelTextureS71Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tksa61_panel_s, o);
		final Bitmap panelTextureM51Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.panel_m, o);
		final Bitmap panelTextureM71Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tksa61_panel_m, o);

		final Bitmap apertureTextureBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.label_aperture, o);

		final Bitmap labelSTexture51Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.label_s, o);
		final Bitmap labelSTexture71Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.labeltops, o);

		final Bitmap labelMTexture51Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.label_m, o);
		final Bitmap labelMTexture71Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.labeltopm, o);

		// Decoding happens on the calling thread, but the uploads need the GL context, so they are
		// deferred to the renderer thread and the resulting ids are stored in mTextureMap.
		mRenderer.enqueue(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				mTextureMap.put("ENV_MAP", OpenGLUtil.loadTexture(envMapBitmap, false));

				mTextureMap.put("PANEL_S_51", OpenGLUtil.loadTexture(panelTextureS51Bitmap, true));
				mTextureMap.put("PANEL_S_71", OpenGLUtil.loadTexture(panelTextureS71Bitmap, true));
				mTextureMap.put("PANEL_M_51", OpenGLUtil.loadTexture(panelTextureM51Bitmap, true));
				mTextureMap.put("PANEL_M_71", OpenGLUtil.loadTexture(panelTextureM71Bitmap, true));

				mTextureMap.put("APERTURE_51", OpenGLUtil.loadTexture(apertureTextureBitmap, true));

				mTextureMap.put("LABEL_S_51", OpenGLUtil.loadTexture(labelSTexture51Bitmap, true));
				mTextureMap.put("LABEL_S_71", OpenGLUtil.loadTexture(labelSTexture71Bitmap, true));

				mTextureMap.put("LABEL_M_51", OpenGLUtil.loadTexture(labelMTexture51Bitmap, true));
				mTextureMap.put("LABEL_M_71", OpenGLUtil.loadTexture(labelMTexture71Bitmap, true));
				return null;
			}
		});
	}

	/**
	 * Load units for later use.
	 * 
	 * @param scene
	 */
	private void loadUnits(Node scene) {
		Log.d(TAG, "loadUnits()");
		// Nodes are looked up by fixed names and cast to Node. If either bracket is absent, the
		// next lookups throw NullPointerException.
		mStationaryPart = (Node) scene.getChildNamed("LDS_Bracket", true);
		mMovablePart = (Node) scene.getChildNamed("LDM_Bracket", true);

		mStationary51 = (Node) mStationaryPart.getChildNamed("TKSA51_S", true);
		mMovable51 = (Node) mMovablePart.getChildNamed("TKSA51_M", true);
		mStationary71 = (Node) mStationaryPart.getChildNamed("TKSA61_S", true);
		mMovable71 = (Node) mMovablePart.getChildNamed("TKSA61_M", true);
		// Applies the current variant flag, so a setUseTksa71 call made before setScene takes
		// effect here.
		setActiveUnit(mUsingTksa71);
		mUnitsLoaded = true;
	}

	private void loadFixedPosition(Node scene) {
		Log.d(TAG, "loadFixedPosition()");
		Node anglePointer = (Node) scene.getChildNamed("_0-0064_FixedAnglePointerTannenbaum2_iam", false);
		mFixedPositionArrowsM = anglePointer.getChildNamed("_pos_1", true);
		mFixedPositionArrowsS = anglePointer.getChildNamed("_pos_2", true);
	}

	public void setScene(final Node scene) {
		Log.d(TAG, "setScene()");
		// Only a non-null scene is wrapped. The wrapper is emptied first, so a new scene replaces
		// the previous one instead of being stacked beside it.
		if (scene != null) {
            this.mScene = scene;
            this.mUserMovementNode.detachAll();
            this.mUserMovementNode.attachChild(this.mScene);
            // Attaching to the root happens on the GL thread, where the renderer traverses the
            // graph.
            this.mRenderer.enqueue(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    mRenderer.getRootNode().attachChild(mUserMovementNode);
                    mUserMovementNode.updateTransforms();
                    return null;
                }
            });
        }
		// The angle fields are reset, but the wrapper's current rotation is left until the next
		// update or setSceneTransform writes it.
		mRotationZ = 0.0f;
		mRotationY = 0.0f;
		mRotationX = 0.0f;
		loadUnits(scene);
        if (getResources().getBoolean(R.bool.uses_fixed_positions)) {
            loadFixedPosition(scene);
        }
		// Binds the uploaded textures to the unit nodes on the GL thread. This relies on
		// mTextureMap and on the unit fields that loadUnits set just above.
		mRenderer.enqueue(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				AdvancedMaterial.setEnvMap(mTextureMap.get("ENV_MAP"));
				mCommonGLHelper.setupPanelTexturesFor51(mTextureMap, mStationary51, mMovable51);
				mCommonGLHelper.setupPanelTexturesFor71(mTextureMap, mStationary71, mMovable71);
				mCommonGLHelper.setupLabelTexturesFor51(mTextureMap, mStationary51, mMovable51);
				mCommonGLHelper.setupLabelTexturesFor71(mTextureMap, mStationary71, mMovable71);
				mCommonGLHelper.setupApertureTextureFor51(mTextureMap, mStationary51, mMovable51);
				return null;
			}
		});

		AbstractMaterial.cleanup();
		Geometry.cleanup(scene, true);

		// Listeners are told the scene is loaded right after the GL work is queued, possibly
		// before those callables have run.
		for (IGLViewListener l : mGLViewListeners) {
			l.onSceneLoaded();
		}
	}

	/**
	 * Create a cover that covers the mounted arrangement
	 */
	protected void fadeOutCover() {
		Log.d(TAG, "fadeOutCover()");

		// Each call builds a new cover and overwrites the field.
		mScreenCover = new ScreenCover();
		mScreenCover.setName("ScreenCover");
		mScreenCover.setLocalTranslation(new Vector3f(-0.5f, 0.0f, 0.0f));

		Quaternion lookDown = new Quaternion().fromAngles(0.0f, 0.0f, -HALF_PI);

		mScreenCover.setLocalRotation(lookDown);

		SimpleTexturedMaterial mat = (SimpleTexturedMaterial) mScreenCover.getMaterial();
        mat.setColor(new float[]{1, 1, 1, 1});

		mScene.attachChild(mScreenCover);

		// The hide script goes at the end of the chain, so the cover stays until every earlier
		// script has finished, then fades.
		ScriptState fadeOutScreenAtEnd = new HideSpatial(mScreenCover);
		queueScript(fadeOutScreenAtEnd);

		// When the hide script completes, its callback removes the cover from the scene.
		fadeOutScreenAtEnd.setCallback(new ScriptState.Callback() {
			@Override
			public void onComplete() {
				mScene.detachChild(mScreenCover);
			}
		});
	}


	/**
	 * Get the node used for camera related movements.
	 * 
	 * @return
	 */
	public Node getUserMovement() {
		Log.d(TAG, "getUserMovement()");
		return mUserMovementNode;
	}

	/**
	 * Advances scripts, free rotation and zoom by one frame.
	 */
	@Override
	public void update(float tpf) {
		// One transition per frame: an ended state is replaced by its successor, which is started
		// on the next frame and updated on the frames after that.
		if (mArrowState != null) {
			if (mArrowState.isEnded()) {
				if (mArrowState.getNextState() != null) {
					mArrowState = mArrowState.getNextState();
				} else {
					mArrowState = null;
				}
			} else if (mArrowState.isStarted()) {
				mArrowState.update(tpf);
			} else {
				mArrowState.start();
			}
		}

		// Unlike the arrow chain, a main script that is not started runs only if isAutoStart is
		// true; otherwise it waits for another caller to start it.
		if (mCurrentScriptState != null) {

			// Zeroing the velocities every frame while a locking script runs stops touch inertia
			// from fighting the script.
			if (mCurrentScriptState.isLockMovement()) {
				velocityX = 0.0f;
				velocityY = 0.0f;
			}

			if (mCurrentScriptState.isEnded()) {
				// When a locking script ends, its final rotation is copied into the angle fields,
				// so free rotation continues from where the script left the scene.
				if (mCurrentScriptState.isLockMovement()) {
					float[] endUserTransform = mCurrentScriptState.getEndUserTransform();
					if (endUserTransform != null) {
						mRotationX = endUserTransform[0];
						mRotationY = endUserTransform[1];
						mRotationZ = endUserTransform[2];
						mTempRotation.fromAngles(mRotationX, mRotationY, mRotationZ);
						mUserMovementNode.setLocalRotation(mTempRotation);
						mUserMovementNode.updateTransforms();

					}
					// The drag baseline is reset to 0, so the first move after this measures from
					// the origin; the clamp in onTouchEvent limits that jump to velocityMaxSpeed.
					mLastY = 0f;
					mLastX = 0f;
				}
				if (mCurrentScriptState.getNextState() != null) {
					mCurrentScriptState = mCurrentScriptState.getNextState();
				} else {
					mCurrentScriptState = null;
				}
			} else if (mCurrentScriptState.isStarted()) {
				mCurrentScriptState.update(tpf);
			} else if (mCurrentScriptState.isAutoStart()) {
				mCurrentScriptState.start();
			}
		}

		// Inertia stops once both velocities are within 0.01; below that the scene is left
		// untouched this frame.
		if (mAllowFreeRotation && (velocityY > 0.01f || velocityY < -0.01f || velocityX > 0.01f || velocityX < -0.01f)) {
			// The sign of a horizontal drag flips when mRotationX is PI or more, so dragging keeps
			// turning the same way on screen in both hemispheres.
			if (mRotationX < PI) {
				mRotationZ += (float) Math.toRadians(velocityY);
			} else {
				mRotationZ -= (float) Math.toRadians(velocityY);
			}
			// The min bound is checked first; max is tested only when min did not apply.
			if (mRotationZMin != -1 && mRotationZ < mRotationZMin) {
				mRotationZ = mRotationZMin;
			}
			else if (mRotationZMax != -1 && mRotationZ > mRotationZMax) {
				mRotationZ = mRotationZMax;
			}

			// The upper limit 4.712389 equals -HALF_PI plus TWO_PI, so mRotationZ stays inside one
			// full turn. For example, -1.6 is below -1.5708 and becomes -1.6 + 6.2832 = 4.6832.
			if (mRotationZ < -HALF_PI) {
				mRotationZ += TWO_PI;
			} else if (mRotationZ > 4.712389f) {
				mRotationZ -= TWO_PI;
			}

			// pitch stays just short of straight up/down in either hemisphere
			mRotationY += (float) Math.toRadians(velocityX);
			// Allowed pitch is [0, 1.5607964] when mRotationX is below PI, and [PI, 4.702389]
			// otherwise.
			if (mRotationX < PI) {
				mRotationY = Math.max(mRotationY, 0.0f);
				mRotationY = Math.min(mRotationY, 1.5607964f);
			} else {
				mRotationY = Math.max(mRotationY, PI);
				mRotationY = Math.min(mRotationY, 4.702389f);
			}

			mTempRotation.fromAngles(mRotationX, mRotationY, mRotationZ);
			mUserMovementNode.setLocalRotation(mTempRotation);
			mUserMovementNode.updateTransforms();

			// Geometric decay of 0.9 per frame: a velocity of 10 becomes 9, then 8.1, and drops
			// under the 0.01 threshold after about 66 frames.
			velocityX *= 0.9f;
			velocityY *= 0.9f;
		}

		// Eases 5 percent toward the target each frame until within 0.1. For example, current 10
		// and target 20 give 10 * 0.95 + 20 * 0.05 = 10.5.
		if (Math.abs(mTargetZoom - mCurrentZoom) > 0.1f) {
			mCurrentZoom = mCurrentZoom * 0.95f + mTargetZoom * 0.05f;
			mRenderer.setViewFrustum(mCurrentZoom);
		}
	}

	/**
	 * If set to true, the scene will continually be rendered in the own loop. Also see {@link #setVisible(boolean)} ,
	 * non-rendered (hidden outside of visible view) elements are not updated/rendered.
	 * 
	 * @param value
	 */
	public void setShouldRenderContinuously(boolean value) {
		Log.d(TAG, "setShouldRenderContinuously(" + value  + ")");
		mShouldRenderContinuously = value;
		verifyRendering();
	}

	private void verifyRendering() {
		Log.d(TAG, "verifyRendering()");
		// Continuous rendering needs both flags; any other combination renders only on request.
		if (!mShouldRenderContinuously || !mVisible) {
			this.setRenderMode(RENDERMODE_WHEN_DIRTY);
		} else if (mShouldRenderContinuously && mVisible) {
			this.setRenderMode(RENDERMODE_CONTINUOUSLY);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		Log.d(TAG, "onDetachedFromWindow()");
		super.onDetachedFromWindow();
		// The cover is detached here on the UI thread, not through enqueue as setScript does.
		if (mScreenCover != null) {
			mScene.detachChild(mScreenCover);
		}
	}

	public ScriptState getCurrentScriptState() {
		Log.d(TAG, "getCurrentScriptState()");
		return mCurrentScriptState;
	}

	/**
	 * Sets if the element displays. Ie, if you have multiple scenes, some that are not to be displayed but should be
	 * kept up to date. Rendering is continuous only while the element is visible and
	 * {@link #setShouldRenderContinuously(boolean)} is set; otherwise it renders when dirty.
	 * 
	 * @param visible
	 */
	public void setVisible(boolean visible) {
		Log.d(TAG, "setVisible(" + visible + ")");
		mVisible = visible;
		verifyRendering();
	}

	/**
	 * Enqueue a callable to be executed in the OpenGL thread.
	 * 
	 * @param call
	 */
	public void enqueue(Callable<?> call) {
		Log.d(TAG, "enqueue()");
		mRenderer.enqueue(call);
	}

	public void setCallbackForScript(ScriptState.Callback callback) {
		Log.d(TAG, "setCallbackForScript()");
		mCallbackForScript = callback;
	}

	public void setAllowFreeRotation(boolean value) {
		Log.d(TAG, "setAllowFreeRotation(" + value + ")");
		mAllowFreeRotation = value;
	}

	/**
	 * Check if movement allowed, and if so provide touch movements to the scene.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are ignored and inertia cleared when rotation is disallowed or when the current
		// script locks movement. Any accepted touch clears the default-position flag.
		if (mAllowFreeRotation && !(mCurrentScriptState != null && mCurrentScriptState.isLockMovement())) {
			mInDefaultPosition = false;

			int action = event.getAction();
			if (action == MotionEvent.ACTION_MOVE) {
				// horizontal drag turns around Z, vertical drag tilts around Y
				velocityY = event.getX() - mLastX;
				velocityY *= 0.25f;
				velocityY = Math.min(velocityY, velocityMaxSpeed);
				velocityY = Math.max(velocityY, -velocityMaxSpeed);

				velocityX = event.getY() - mLastY;
				velocityX *= 0.25f;
				velocityX = Math.min(velocityX, velocityMaxSpeed);
				velocityX = Math.max(velocityX, -velocityMaxSpeed);
			}
			// The last position is stored for every action, so ACTION_DOWN sets the baseline for
			// the first move.
			mLastX = event.getX();
			mLastY = event.getY();
		} else {
			velocityX = 0.0f;
			velocityY = 0.0f;
		}
		// The event is consumed even when rotation is not allowed.
		return true;
	}

	public void setSceneTransform(float[] rotation) {
		Log.d(TAG, "setSceneTransform(" + Arrays.toString(rotation) + ")");
		// Expects at least three entries: the X, Y and Z angles in radians. The velocities are not
		// cleared, so ongoing inertia continues from these angles.
		mRotationX = rotation[0];
		mRotationY = rotation[1];
		mRotationZ = rotation[2];

		mUserMovementNode.setLocalRotation(new Quaternion().fromAngles(rotation[0], rotation[1], rotation[2]));
		mUserMovementNode.updateTransforms();
		setInDefaultPosition(false);
	}

	protected void queueScript(ScriptState newState) {
		Log.d(TAG, "queueScript(" + newState.getClass().getSimpleName() + ")");

		if (newState == null) {
			Log.w(TAG, "Tried to queue 'null'. Correct?" );
		}

		// Appends at the tail by walking the chain, so earlier scripts still run first.
		if (mCurrentScriptState == null) {
			mCurrentScriptState = newState;
		} else {
			ScriptState current = mCurrentScriptState;
			while (current.getNextState() != null) {
				current = current.getNextState();
			}
			current.setNextState(newState);
		}
		Log.d(TAG, "Queued script " + newState);
	}

	protected void setScript(ScriptState newState) {
		Log.d(TAG, "setScript(" + newState + ")");
		// Replaces the whole chain, dropping any unfinished states. A cover that is still attached
		// is removed on the GL thread, because its HideSpatial callback may now never run.
		if (mCurrentScriptState != null) {
			Log.w(TAG, "Current script is not null!" );
			if (mScreenCover != null && mScreenCover.getParent() != null) {
				enqueue(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						mScene.detachChild(mScreenCover);
						return null;
					}
				});
			}
		}
		mCurrentScriptState = newState;
	}

	public boolean isInDefaultPosition() {
		return mInDefaultPosition;
	}

	public void setInDefaultPosition(boolean value) {
		Log.d(TAG, "setInDefaultPosition(" + value + ")");
		mInDefaultPosition = value;
	}

	@Override
	public float getRotationX() {
		return mRotationX;
	}

	@Override
	public float getRotationY() {
		return mRotationY;
	}

	public float getRotationZ() {
		return mRotationZ;
	}

	public void addListener(IGLViewListener glSurfaceViewListener) {
		mGLViewListeners.add(glSurfaceViewListener);
	}

	@Override
	public void notifyRendererInitialized() {
		Log.d(TAG, "notifyRendererInitialized()");
		for (IGLViewListener l : mGLViewListeners) {
			l.onRendererInitialized();
		}
	}

	public void setDefaultZoom(float zoom) {
		Log.d(TAG, "setDefaultZoom(" + zoom + ")");
		mDefaultZoom = zoom;
		mCurrentZoom = zoom;
		mRenderer.setViewFrustum(zoom);
	}

	public void setTargetZoom(float zoom) {
		Log.d(TAG, "setTargetZoom(" + zoom + ")");
		mTargetZoom = zoom;
	}

	/**
	 * Adapt zoom to two different screen sizes.
	 * 
	 * @param originalZoom
	 * @return
	 */
	@Deprecated
	private float getCorrectedZoom(float originalZoom) {
		Log.d(TAG, "getCorrectedZoom(" + originalZoom + ")");
		BaseSensorActivity context = (BaseSensorActivity) getContext();
		Display display = context.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Landscape uses 1024, portrait 768, divided by the width. For example, 1280x800 gives
		// 1024 / 1280 = 0.8, so a zoom of 10 becomes 8.
		int smallestDimension = size.x > size.y ? 1024 : 768;

		float value = (float) smallestDimension / size.x;
		return originalZoom * value;
	}

	public void resetToDefaultZoom() {
		Log.d(TAG, "resetToDefaultZoom()");
		// Only the target changes; update then eases the actual zoom back over several frames.
		if (mDefaultZoom != mTargetZoom) {
			mTargetZoom = mDefaultZoom;
		}
	}

	/**
	 * Pass -1 for either value to leave that side unbounded.
	 */
	public void setZConstraints(float min, float max) {
		mRotationZMin = min;
		mRotationZMax = max;
	}

	public void setActiveUnit(boolean use_tksa_71) {
		this.mUsingTksa71 = use_tksa_71;
		// The scene graph is changed on the GL thread. The flag is read when the callable runs.
		mRenderer.enqueue(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// The 51 pair is detached only while it is still under the stationary bracket; the
				// 71 pair is then attached and shown.
				if (mUsingTksa71 && mStationaryPart != null) {
					if( mStationaryPart.getChildNamed("TKSA51_S", true) != null){
						if (mStationary51 != null) {
							mStationaryPart.detachChild(mStationary51);
							mStationary51.setVisible(false);
						}
						if (mMovable51 != null) {
							mMovablePart.detachChild(mMovable51);
							mMovable51.setVisible(false);
						}
					}
					if (mStationary71 != null) {
						mStationaryPart.attachChild(mStationary71);
						mStationary71.setVisible(true);
					}
					if (mMovable71 != null) {
						mMovablePart.attachChild(mMovable71);
						mMovable71.setVisible(true);
					}
				} else if (!mUsingTksa71) {
					if( mStationaryPart.getChildNamed("TKSA61_S", true) != null){
						mStationaryPart.detachChild(mStationary71);
						mMovablePart.detachChild(mMovable71);
						mStationary71.setVisible(false);
						mMovable71.setVisible(false);
					}
					mStationaryPart.attachChild(mStationary51);
					mMovablePart.attachChild(mMovable51);
					mStationary51.setVisible(true);
					mMovable51.setVisible(true);
				}
				return null;
			}
		});
	}

	public void setUseTksa71(boolean use_tksa_71){
		// Only stores the flag. The scene changes at the next loadUnits, or when a pending
		// setActiveUnit callable runs.
		this.mUsingTksa71 = use_tksa_71;
	}

	public void setFirstmeasurement(boolean firstMeasurement) {
		mFirstMeasurement = firstMeasurement;
		// When fixed positions are in use, this needs loadFixedPosition to have run, or the arrow
		// fields are null.
		if (mUsesFixedPosition) {
            mFixedPositionArrowsM.setVisible(true);
            mFixedPositionArrowsS.setVisible(true);
        }
	}

    @Override public void onWarning(ShaftWarning.State warning, ShaftWarning.State stationaryState, ShaftWarning.State movableState){
        Log.d(TAG, "onWarning(" + warning + ", " + stationaryState + ", " + movableState + ")");
        // No laser, no connection and upside down count as having no detector values; any other
        // warning clears the flag.
        switch (warning) {

            case STATE_NO_LASER:
            case STATE_NO_CONNECTION:
            case STATE_UPSIDE_DOWN:
                mNoDetectorValues = true;
                break;
            default:
                mNoDetectorValues = false;
                break;

        }
    }

	public float getVelocityY() {
		return velocityY;
	}

	public float getVelocityX() {
		return velocityX;
	}

	@Override
	public void onRotationFeedbackValue(DeviceType deviceType, float roll, float pitch) {
		// Readings containing NaN are skipped, but the arrow target is still recomputed from the
		// stored rolls.
		if (!Float.isNaN(roll) && !Float.isNaN(pitch)) {
			switch(deviceType){
				case MOVABLE:
					setUpdateRotationMoving(true);
					// A roll of 0.2 gives a target pitch of HALF_PI - 0.2 = 1.3708 and a stored
					// roll of -0.2.
					updateTargetRotationMovable(0, HALF_PI - roll, 0f);
					updateMovableRoll(-roll);
					break;
				case STATIONARY:
					setUpdateRotationStationary(true);
					updateTargetRotationStationary(0, HALF_PI - roll, 0f);
					updateStationaryRoll(-roll);
					break;
			}
		}
		// The arrows use the mean of the stored rolls. For example, -0.2 and -0.4 give -0.3.
		updateTargetRotationArrows(0.5f * (getMovableRoll() + getStationaryRoll()));
	}

	/*
	Roll values are stored with correct mathematical direction.
	Rotations with correct mathematical direction only for movable / stationary units.
	Arrows rotated with -roll only.
	 */
	public void updateTargetRotationMovable(float rx, float ry, float rz) {
		mTargetRotationMovable.fromAngles(rx, ry, rz);
	}

	public void updateTargetRotationStationary(float rx, float ry, float rz) {
		mTargetRotationStationary.fromAngles(rx, ry, rz);
	}

	public void updateTargetRotationArrows(float rz) {
		// The value goes into the second angle argument, matching the axis the unit targets use
		// for roll.
		mTargetRotationArrows.fromAngles(0, rz, 0f);
	}

	public Quaternion getTargetRotationArrows(){
		return mTargetRotationArrows;
	}

	public Quaternion getTargetRotationMovable() {
		return mTargetRotationMovable;
	}

	public Quaternion getTargetRotationStationary() {
		return mTargetRotationStationary;
	}

	public void updateStationaryRoll(float roll) {
		mStationaryRoll = roll;
	}

	public float getStationaryRoll() {
		return mStationaryRoll;
	}

	public void updateMovableRoll(float roll) {
		mMovableRoll = roll;
	}

	public float getMovableRoll() {
		return mMovableRoll;
	}

	public void setStationaryRoll(float roll) {
		mStationaryRoll = roll;
	}

	public void setMovableRoll(float roll) {
		mMovableRoll = roll;
	}

	public boolean isUpdateRotationMoving() {
		return mUpdateRotationMoving;
	}

	public boolean isUpdateRotationStationary() {
		return mUpdateRotationStationary;
	}

	public void setUpdateRotationMoving(boolean update) {
		mUpdateRotationMoving = update;
	}

	public void setUpdateRotationStationary(boolean update) {
		mUpdateRotationStationary = update;
	}

	public void setFixedPositionArrowRoll(float roll) {
        Log.d(TAG, "setFixedPositionArrowRoll(" + roll + ")");
		fixedPositionArrowRoll = roll;

		float[] anglesM = new float[3];
		// Each arrow keeps its current first and third Euler angles; only the second is replaced
		// with -fixedPositionArrowRoll.
		mFixedPositionArrowsM.getLocalRotation().clone().toAngles(anglesM);
		mUpdateFixedPositionRotationM = true;
		mTargetFixedPositionRotationM.fromAngles(anglesM[0], -fixedPositionArrowRoll, anglesM[2]);

		float[] anglesS = new float[3];
		mFixedPositionArrowsS.getLocalRotation().clone().toAngles(anglesS);
		mUpdateFixedPositionRotationS = true;
		mTargetFixedPositionRotationS.fromAngles(anglesS[0], -fixedPositionArrowRoll, anglesS[2]);
	}

	public float getFixedPositionArrowRoll() {
		return fixedPositionArrowRoll;
	}

	public void setFixedPositionUnitRoll(float roll) {
		Log.v(TAG, "setFixedPositionUnitRoll(" + roll + ")");
		// Both units get the same roll, so the arrow angle is its negation. A roll of 0.3 gives
		// unit pitch HALF_PI - 0.3 = 1.2708 and an arrow angle of -0.3.
		mStationaryRoll = roll;
		mMovableRoll = roll;

		mUpdateRotationMoving = true;
		mTargetRotationMovable.fromAngles(0.0f, HALF_PI - roll, 0.0f);

		mUpdateRotationStationary = true;
		mTargetRotationStationary.fromAngles(0.0f, HALF_PI - roll, 0.0f);

		float movableStationaryRoll = getFixedPositionUnitRoll();
		mTargetRotationArrows.fromAngles(0.0f, -movableStationaryRoll, 0.0f);

		// The simulated roll is passed on to each registered listener.
		if (movableFakeListener != null) {
			movableFakeListener.onFakeRollValue(getMovableRoll());
		}

		if (stationaryFakeListener != null) {
			stationaryFakeListener.onFakeRollValue(getStationaryRoll());
		}
	}

	public float getFixedPositionUnitRoll() {
		return 0.5f * (getMovableRoll() + getStationaryRoll());
	}

	private IFakeRotationListener movableFakeListener;
	private IFakeRotationListener stationaryFakeListener;

	public void addListener(DeviceType type, IFakeRotationListener l) {
		// At most one listener is kept per device type; a new one replaces the old, and other
		// types are ignored.
		if (type == DeviceType.MOVABLE) {
			movableFakeListener = l;
		} else if (type == DeviceType.STATIONARY) {
			stationaryFakeListener = l;
		}
	}

	public Quaternion getTargetFixedPositionRotationM() {
		return mTargetFixedPositionRotationM;
	}

	public Quaternion getTargetFixedPositionRotationS() {
		return mTargetFixedPositionRotationS;
	}

	public boolean isUpdateFixedPositionRotationM() {
		return mUpdateFixedPositionRotationM;
	}

	public boolean isUpdateFixedPositionRotationS() {
		return mUpdateFixedPositionRotationS;
	}

	public void setUpdateFixedPositionRotationM(boolean update) {
		mUpdateFixedPositionRotationM = update;
	}

	public void setUpdateFixedPositionRotationS(boolean update) {
		mUpdateFixedPositionRotationS = update;
	}

	public Node getMovablePart() {
		return mMovablePart;
	}

	public Node getStationaryPart() {
		return mStationaryPart;
	}

	/**
	 * Interface called for fake roll values, e.g. when in fixed position
	 */
	public interface IFakeRotationListener {
		/**
		 * Called for fake roll values
		 *
		 * @param fakeRoll Roll value for arms
		 */
		void onFakeRollValue(float fakeRoll);
	}

	public void setSupportNewAnimations(boolean supportNewAnimations) {
		// A static setter on GLRenderer, so the setting is shared across all views rather than
		// held per view.
		GLRenderer.setSupportNewAnimations(supportNewAnimations);
	}
}
