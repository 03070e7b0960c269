/*
 * Defines the state for reviewing as-found results, which matches ResultAsCorrectedState except
 * for its id and its as-found subtitle. BaseStateMachine.resolveStateName maps its id to
 * STATE_RESULT_AS_FOUND_ID, and its null next state is parceled as an empty string.
 */
package com.soltador.common.measurement.state;

/**
 * State where we are reviewing the as found results.
 */
public class ResultAsFoundState extends BaseState implements IResultState  {
    private static final String TAG = ResultAsFoundState.class.getSimpleName();
    private static final int ID = BaseStateMachine.STATE_RESULT_AS_FOUND_ID;
    private static final int SUBTITLE = com.soltador.common.R.string.NavResultAsFoundKey;
    private static final int BUTTON_TEXT = com.soltador.common.R.string.AlignmentDoneKey;
    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = null;

    private static final double TARGET_ANGLE = Double.NaN;

    public ResultAsFoundState(IStateMachine newStateMachine) {
        super(newStateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
    }
}
