package com.soltador.common.measurement.state;

/**
 * Marks the states that show a result rather than wait for a recording.
 */
public interface IResultState extends IMeasureState {
}
