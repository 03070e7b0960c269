package com.soltador.opengllib.script;

/**
 * Told when a {@link ScriptState} starts (or resumes) and when it ends.
 */
public interface ScriptListener {

    void onScriptStarted(ScriptState state);

    void onScriptEnded(ScriptState state);
}
