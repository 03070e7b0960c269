/*
 * A script state built from mixed constructor arguments: single ScriptedTransforms, arrays of
 * them, or ArrayLists holding them. Each transform is added under its own spatial. Nulls are
 * skipped at both levels, and ArrayList elements that are not transforms are skipped without
 * error. Any other argument type throws a RuntimeException.
 */
package com.soltador.opengllib.script;

import java.util.ArrayList;
import java.util.List;

public class ScriptStateTransforms extends ScriptState {
	
	public ScriptStateTransforms(Object... transformsToAdd) {
		for(int i = 0;i<transformsToAdd.length;i++) {
			if(transformsToAdd[i]==null)
				continue;
			if(transformsToAdd[i] instanceof ScriptedTransform) {
				ScriptedTransform scriptedTransform = (ScriptedTransform)(transformsToAdd[i]);
				addTransform(scriptedTransform.getSpatial(), scriptedTransform);
			} else if(transformsToAdd[i] instanceof ScriptedTransform[]) {
				ScriptedTransform[] scriptedTransforms = (ScriptedTransform[])(transformsToAdd[i]);
				for(int j = 0;j<scriptedTransforms.length;j++) {
					if(scriptedTransforms[j]==null)
						continue;
					ScriptedTransform scriptedTransform = scriptedTransforms[j];
					addTransform(scriptedTransform.getSpatial(), scriptedTransform);
				}
			}else if(transformsToAdd[i] instanceof ArrayList) {
				List scriptedTransforms = (ArrayList) transformsToAdd[i];
				for(int j = 0;j<scriptedTransforms.size();j++) {
					if(scriptedTransforms.get(j)==null || !(scriptedTransforms.get(j) instanceof ScriptedTransform))
						continue;
					ScriptedTransform scriptedTransform = (ScriptedTransform) scriptedTransforms.get(j);
					addTransform(scriptedTransform.getSpatial(), scriptedTransform);
				}
			} else {
				throw new RuntimeException("You tried to queue "+ transformsToAdd[i].getClass().getSimpleName()+" but you can only queue "+ ScriptedTransform.class.getSimpleName()+" or an array thereof.");
			}
		}
	}

}
