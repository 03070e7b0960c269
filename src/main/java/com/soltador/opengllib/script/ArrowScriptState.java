/*
 * Builds a script state with a duration of 0.25 whose two transforms each fade one spatial in to
 * the given brightness or out to zero, as its flag picks.
 */
package com.soltador.opengllib.script;

import com.soltador.opengllib.spatial.Spatial;

public class ArrowScriptState extends ScriptStateTransforms {

	public ArrowScriptState(Spatial arrowOne, boolean showArrowOne, Spatial arrowTwo, boolean showArrowTwo, float brightness) {
		super((showArrowOne ? CommonTransforms.showSpatial(arrowOne,brightness) : CommonTransforms.hideSpatial(arrowOne)),
                (showArrowTwo ? CommonTransforms.showSpatial(arrowTwo,brightness) : CommonTransforms.hideSpatial(arrowTwo)));
		setDuration(0.25f);
	}
	
}
