package com.soltador.common.helper;

import com.soltador.opengllib.shader.NoEnvMaterial;
import com.soltador.opengllib.spatial.Geometry;
import com.soltador.opengllib.spatial.Node;
import com.soltador.opengllib.spatial.Spatial;

import java.util.Map;

/**
 * Applies textures to named child spatials of the stationary and movable model parts. Each part is
 * handled only when it is non-null.
 */
public class CommonGLHelper {

	public static final String SPATIAL_TKSA51_M = "TKSA51_M";
	public static final String SPATIAL_TKSA51_S = "TKSA51_S";
	public static final String SPATIAL_TKSA61_M = "TKSA61_M";
	public static final String SPATIAL_TKSA61_S = "TKSA61_S";
	
	
	public static final String SPATIAL_PANEL_TKSA51_M = "_0-0063_PanelM_1";
	public static final String SPATIAL_PANEL_TKSA51_S = "_0-0063_PanelS_1";
	
	public static final String SPATIAL_PANEL_TKSA61_M = "_5V-080-61000-100_1";
	public static final String SPATIAL_PANEL_TKSA61_S = "_5V-080-61001-100_1";
	
	public static final String SPATIAL_LABEL_TKSA51_M = "_0-0034_Label_M_1";
	public static final String SPATIAL_LABEL_TKSA51_S = "_0-0034_Label_S_1";
	
	public static final String SPATIAL_TOPLABEL_TKSA61_M_NAME = "_5V-051-61000-100_1";
	public static final String SPATIAL_TOPLABEL_TKSA61_S_NAME = "_5V-051-61001-100_1";
	
	public static final String SPATIAL_MOVABLE_NAME = "LDM_Bracket";
	public static final String SPATIAL_STATIONARY_NAME = "LDS_Bracket";
	
	public static final String SPATIAL_APERTURE_TKSA51_M_NAME = "Label_Aperture_M";
	public static final String SPATIAL_APERTURE_TKSA51_S_NAME = "Label_Aperture_S";
	
	/**
	 * Setup the panel texture for TKSA51
	 * 
	 * @param map a map containing all the texture -> texture ID
	 * @param stationaryPart the stationary part of the model
	 * @param movablePart the movable part of the model
	 */
	public void setupPanelTexturesFor51(Map<String, Integer> map, Node stationaryPart, Node movablePart) {
		//stationary
		if(null != stationaryPart) {
			Spatial spatial = stationaryPart.getChildNamed(SPATIAL_PANEL_TKSA51_S, true);
			// The material is replaced first and then read back through the Geometry, so the
			// texture is set on the new NoEnvMaterial. The named child must be a Geometry, or the
			// cast fails.
			spatial.setMaterial(new NoEnvMaterial());
			
			Geometry geometry = (Geometry) spatial;
			((NoEnvMaterial) geometry.getMaterial()).setTexture(map.get("PANEL_S_51"));
			((NoEnvMaterial) geometry.getMaterial()).setSpecularFactor(0.0f);
		}

		if(null != movablePart) {
			//movable
			Spatial spatial = movablePart.getChildNamed(SPATIAL_PANEL_TKSA51_M, true);
			spatial.setMaterial(new NoEnvMaterial());
			
			Geometry geometry = (Geometry) spatial;
			((NoEnvMaterial) geometry.getMaterial()).setTexture(map.get("PANEL_M_51"));
			((NoEnvMaterial) geometry.getMaterial()).setSpecularFactor(0.0f);
		}
	}
	
	/**
	 * Setup the panel texture for TKSA71
	 * 
	 * @param map a map containing all the texture -> texture ID
	 * @param stationaryPart the stationary part of the model
	 * @param movablePart the movable part of the model
	 */
	public void setupPanelTexturesFor71(Map<String, Integer> map, Node stationaryPart, Node movablePart) {
		//stationary
		if(null != stationaryPart) {
			// TKSA71 models use the spatial names defined with TKSA61.
			Spatial spatial = stationaryPart.getChildNamed(SPATIAL_PANEL_TKSA61_S, true);
			spatial.setMaterial(new NoEnvMaterial());
			
			Geometry geometry = (Geometry) spatial;
			((NoEnvMaterial) geometry.getMaterial()).setTexture(map.get("PANEL_S_71"));
			((NoEnvMaterial) geometry.getMaterial()).setSpecularFactor(0.0f);
		}
		
		if(null != movablePart) {
			//movable
			Spatial spatial = movablePart.getChildNamed(SPATIAL_PANEL_TKSA61_M, true);
			spatial.setMaterial(new NoEnvMaterial());
			
			Geometry geometry = (Geometry) spatial;
			((NoEnvMaterial) geometry.getMaterial()).setTexture(map.get("PANEL_M_71"));
			((NoEnvMaterial) geometry.getMaterial()).setSpecularFactor(0.0f);
		}
	}
	
	/**
	 * Setup the label texture for TKSA51
	 * 
	 * @param map a map containing all the texture -> texture ID
	 * @param stationaryPart the stationary part of the model
	 * @param movablePart the movable part of the model
	 */
	public void setupLabelTexturesFor51(Map<String, Integer> map, Node stationaryPart, Node movablePart) {
		//stationary
		if(null != stationaryPart) {
			Spatial spatial = stationaryPart.getChildNamed(SPATIAL_LABEL_TKSA51_S, true);
			spatial.setMaterial(new NoEnvMaterial());
			
			Geometry geometry = (Geometry) spatial;
			((NoEnvMaterial) geometry.getMaterial()).setTexture(map.get("LABEL_S_51"));
			((NoEnvMaterial) geometry.getMaterial()).setSpecularFactor(0.0f);
		}

		if(null != movablePart) {
			//movable
			Spatial spatial = movablePart.getChildNamed(SPATIAL_LABEL_TKSA51_M, true);
			spatial.setMaterial(new NoEnvMaterial());
			
			Geometry geometry = (Geometry) spatial;
			((NoEnvMaterial) geometry.getMaterial()).setTexture(map.get("LABEL_M_51"));
			((NoEnvMaterial) geometry.getMaterial()).setSpecularFactor(0.0f);
		}
	}
	
	/**
	 * Setup the label texture for TKSA71
	 * 
	 * @param map a map containing all the texture -> texture ID
	 * @param stationaryPart the stationary part of the model
	 * @param movablePart the movable part of the model
	 */
	public void setupLabelTexturesFor71(Map<String, Integer> map, Node stationaryPart, Node movablePart) {
		//stationary
		if(null != stationaryPart) {
			// The TKSA71 labels use the top-label spatial names, not a LABEL constant.
			Spatial spatial = stationaryPart.getChildNamed(SPATIAL_TOPLABEL_TKSA61_S_NAME, true);
			spatial.setMaterial(new NoEnvMaterial());
			
			Geometry geometry = (Geometry) spatial;
			((NoEnvMaterial) geometry.getMaterial()).setTexture(map.get("LABEL_S_71"));
			((NoEnvMaterial) geometry.getMaterial()).setSpecularFactor(0.0f);
		}
		if(null != movablePart) {
			//movable
			Spatial spatial = movablePart.getChildNamed(SPATIAL_TOPLABEL_TKSA61_M_NAME, true);
			spatial.setMaterial(new NoEnvMaterial());
			
			Geometry geometry = (Geometry) spatial;
			((NoEnvMaterial) geometry.getMaterial()).setTexture(map.get("LABEL_M_71"));
			((NoEnvMaterial) geometry.getMaterial()).setSpecularFactor(0.0f);
		}
	}
	
	/**
	 * Setup the aperture texture for TKSA51
	 * 
	 * @param map a map containing all the texture -> texture ID
	 * @param stationaryPart the stationary part of the model
	 * @param movablePart the movable part of the model
	 */
	public void setupApertureTextureFor51(Map<String, Integer> map, Node stationaryPart, Node movablePart) {
		//stationary
		if(null != stationaryPart && null != movablePart) {
			// Unlike the other setups, the aperture is set only when both parts are present.
			Spatial sS = stationaryPart.getChildNamed(SPATIAL_APERTURE_TKSA51_S_NAME, true);
			
			NoEnvMaterial material = new NoEnvMaterial();
			material.setTexture(map.get("APERTURE_51"));
			sS.setMaterial(material);
			
			//movable
			Spatial sM = movablePart.getChildNamed(SPATIAL_APERTURE_TKSA51_M_NAME, true);
			// The movable part gets a clone of the already textured material rather than the same
			// instance, so the two spatials do not hold one shared material object.
			sM.setMaterial(material.clone());
		}
	}
	
}
