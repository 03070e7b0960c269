/*
 * A timed animation step. Once started and not paused, update advances the current time by each
 * frame's tpf, up to the duration, and drives every registered ScriptedTransform with the
 * progress. Reaching the duration ends the state, which runs the callback and then the listeners.
 * update does nothing until start has been called, and reset rewinds the state so an ended state
 * can play again. The next-state link is only stored here.
 */
package com.soltador.opengllib.script;

import com.soltador.opengllib.renderer.GLRenderer;
import com.soltador.opengllib.spatial.Spatial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScriptState {
	private static final String TAG = ScriptState.class.getSimpleName();
	
	private ScriptState mNextState;
	private float mAmount;
	private float mDuration;
	private float mCurrentTime;

	private boolean mStarted;
	private boolean mPaused;
	private boolean mEnded;
	
	private boolean mAutoStart = true;
	/**
	 * When true, the first update jumps straight to the duration, so the state ends in one frame.
	 */
	private boolean mSnap;
	private boolean mLockMovement;
	
	private float[] mEndUserTransform;

	/**
	 * Keyed by spatial: adding a second transform for the same spatial replaces the first.
	 */
	private Map<Spatial, ScriptedTransform> mTransforms = new HashMap<Spatial, ScriptedTransform>();
	private Callback mCallback;
	private String mName = "";
	
	private List<ScriptListener> mListeners = new ArrayList<ScriptListener>();


	
	public void start() {
		onStart();

	}

	public void pause() {
		onPause();

	}
	
	/**
	 * Transforms are set only on the first start since the last end or reset. Resuming from a
	 * pause clears mPaused without setting them again, but listeners are told of a start on every
	 * call.
	 */
	public void onStart() {
		mPaused = false;
		if(!mStarted) {
			mStarted = true;
			for(ScriptedTransform transform : mTransforms.values()) {
				transform.set();
			}
		}
		
		for (ScriptListener listener : mListeners)
		{
			listener.onScriptStarted(this);
		}
	}

	public void onPause() {
		mPaused = true;
	}
	
	/**
	 * Example without snap, duration 0.25 and tpf 0.1: the time goes 0.1, 0.2, then 0.25
	 * (clamped), the amount goes 0.4, 0.8, 1.0, and the third call ends the state. A zero duration
	 * gives an amount of NaN for that frame but still ends the state, since 0 >= 0.
	 */
	public void update(float tpf) {
		if(mStarted && !mPaused) {
			if(mSnap) {
				mCurrentTime = mDuration;
			} else {
				mCurrentTime = Math.min(mCurrentTime+tpf, mDuration);
			}
			mAmount = mCurrentTime/mDuration;
			for(ScriptedTransform transform : mTransforms.values()) {
				if (GLRenderer.supportsNewAnimations()) {
					transform.update(mAmount, mCurrentTime, mDuration);
				} else {
					// This path eases progress as sin(amount·π/2)^1.8; for example, amount 0.5
					// gives 0.707^1.8 ≈ 0.536.
					transform.update((float) Math.pow(Math.sin(0.5f * mAmount * Math.PI), 1.8f));
				}
			}
			// On the last frame each transform is updated a second time with the exact end value
			// (time equal to the duration, or 1), so it lands on its end state before onEnd runs.
			if(mCurrentTime>=mDuration) {
				if (GLRenderer.supportsNewAnimations()) {
					for(ScriptedTransform transform : mTransforms.values()) {
						transform.update(mAmount, mDuration, mDuration);
					}
				} else {

					for(ScriptedTransform transform : mTransforms.values()) {
						transform.update(1);
					}
				}
			onEnd();
			}
		}
	}

	/**
	 * Clearing mStarted makes further updates do nothing until start is called again. The callback
	 * runs before the listeners.
	 */
	public void onEnd() {
		mStarted = false;
		mEnded = true;
		if(mCallback != null) mCallback.onComplete();
		
		for (ScriptListener listener : mListeners)
		{
			listener.onScriptEnded(this);
		}
	}

	public ScriptState getNextState() {
		return mNextState;
	}

	public ScriptState setNextState(ScriptState nextState) {
		mNextState = nextState;
		return this;
	}

	public float getDuration() {
		return mDuration;
	}

	public ScriptState setDuration(float duration) {
		this.mDuration = duration;
		return this;
	}

	public float getCurrentTime() {
		return mCurrentTime;
	}

	public ScriptState setCurrentTime(float currentTime) {
		this.mCurrentTime = currentTime;
		return this;
	}

	public boolean isStarted() {
		return mStarted;
	}

	public ScriptState setStarted(boolean started) {
		this.mStarted = started;
		return this;
	}

	public boolean isPaused() {
		return mPaused;
	}

	public ScriptState setPaused(boolean paused) {
		this.mPaused = paused;
		return this;
	}

	public boolean isAutoStart() {
		return mAutoStart;
	}

	public ScriptState setAutoStart(boolean autoStart) {
		this.mAutoStart = autoStart;
		return this;
	}

	public ScriptState addTransform(Spatial spatial, ScriptedTransform transform) {
		mTransforms.put(spatial, transform);
		return this;
	}
	
	public boolean isEnded() {
		return mEnded;
	}

	public ScriptState setEnded(boolean ended) {
		this.mEnded = ended;
		return this;
	}

	public Callback getCallback() {
		return mCallback;
	}

	public ScriptState setCallback(Callback callback) {
		this.mCallback = callback;
		return this;
	}

	public interface Callback {
		public void onComplete();
	}

	/**
	 * Rewinds mCurrentTime to zero, so a state restarted after ending plays again from the start.
	 */
	public void reset() {
		mCurrentTime = 0;
		mAmount = 0;
		mStarted = false;
		mEnded = false;
		mPaused = false;
	}

	public ScriptState setSnap(boolean snap) {
		this.mSnap = snap;
		return this;
	}
	
	public String getName() {
		return mName;
	}

	public ScriptState setName(String name) {
		this.mName = name;
		return this;
	}
	
	public ScriptState addListener(ScriptListener listener)
	{
		mListeners.add(listener);
		return this;
	}
	
	
	
	public ScriptState setLockMovement(boolean lockMovement)
	{
		mLockMovement = lockMovement;
		return this;
	}
	public boolean isLockMovement()
	{
		return mLockMovement;
	}
	public ScriptState setEndUserTransform(float[] transform)
	{
		mEndUserTransform = transform;
		return this;
	}
	
	public float[] getEndUserTransform() {
		return mEndUserTransform;
	}
}
