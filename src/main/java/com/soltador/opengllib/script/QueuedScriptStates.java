package com.soltador.opengllib.script;

public abstract class QueuedScriptStates extends ScriptState {
	protected static final String TAG = QueuedScriptStates.class.getSimpleName();
	
	/**
	 * Count of linked states. setCallback follows states-1 links from getNextState to reach
	 * the tail, so it needs at least one queued state; addStateToEnd does the same when
	 * states is above 0 and otherwise makes the new state the next state.
	 */
	int states = 0;

	
	public QueuedScriptStates(ScriptState... scriptStates) {
		queueScriptStates(scriptStates);
	}
	
	/**
	 * Null entries are skipped. An empty or all-null argument leaves states at 0 and does not
	 * change the next state.
	 */
	public void queueScriptStates(ScriptState... scriptStates) {
		states = 0;
		if(scriptStates.length==0)
			return;
		
		// Links the non-null states into a chain; lss = index of the last linked script state
		int lss = 0;
		while(lss<scriptStates.length && scriptStates[lss]==null) {
			lss++;
		}
		if(lss>=scriptStates.length)
			return;
		states++;
		setNextState(scriptStates[lss]);
		int next = lss + 1;

		while(next<scriptStates.length) {
			while(next<scriptStates.length && scriptStates[next]==null) {
				next++;
			}
			if(next>=scriptStates.length)
				break;
			// This rewrites the next link of the caller's own ScriptState objects.
			scriptStates[lss].setNextState(scriptStates[next]);
			states++;
			lss = next++;
		}

	}
	
	@Override
	public ScriptState setCallback(Callback callback) {
		ScriptState last = getNextState();
		for(int i = 1; i < states; i++) {
			last = last.getNextState();
		}
		last.setCallback(callback);
		return this;
	}
	
	public ScriptState addStateToEnd(ScriptState scriptState) {
		if(states==0) {
			setNextState(scriptState);
			states++;
			return this;
		}
		ScriptState last = getNextState();
		for(int i = 1;i<states;i++) {
			last = last.getNextState();
		}
		last.setNextState(scriptState);
		states++;
		return this;
	}
}
