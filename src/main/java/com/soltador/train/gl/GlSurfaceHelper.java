package com.soltador.train.gl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.soltador.opengllib.OpenGLUtil;
import com.soltador.opengllib.renderer.GLRenderer;
import com.soltador.opengllib.shader.AbstractMaterial;
import com.soltador.opengllib.shader.AdvancedMaterial;
import com.soltador.opengllib.spatial.Geometry;
import com.soltador.opengllib.spatial.Node;
import com.soltador.opengllib.spatial.Spatial;
import com.soltador.train.MachineTrainApplication;
import com.soltador.train.R;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;

/**
 * The train view's texture and material work: the measuring units' labels and panels, the move
 * labels on the adjustment arrows and the materials of the measuring units. Everything that
 * touches a texture runs on the GL thread.
 */
public class GlSurfaceHelper {
    private static final String TAG = GlSurfaceHelper.class.getSimpleName();

    /** Labels are uploaded as square power-of-two textures. */
    private static final int TEXTURE_SIZE = 256;

    private static final int[] UNIT_TEXTURES = {
            R.drawable.labeltops, R.drawable.labeltopm, R.drawable.tksa61_panel_s, R.drawable.tksa61_panel_m
    };

    private final Resources mResources;
    /** Decoded unit textures by drawable id; an upload recycles its bitmap. */
    private final SparseArray<Bitmap> mBitmaps = new SparseArray<>();

    /**
     * @param renderer the view's renderer; the texture work is queued on it by the view
     */
    public GlSurfaceHelper(Context context, Resources resources, GLRenderer renderer) {
        mResources = resources;
    }

    /**
     * Decodes the unit textures ahead, on the calling thread, at their own pixel size.
     */
    public void readResources(Context context) {
        Log.d(TAG, "readResources()");
        for (int id : UNIT_TEXTURES) {
            mBitmaps.put(id, decode(id));
        }
    }

    private Bitmap decode(int drawableId) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inScaled = false;
        return BitmapFactory.decodeResource(mResources, drawableId, o);
    }

    /**
     * Uploads the drawable as the texture of the named geometry (searched through the whole
     * scene). Runs on the GL thread.
     */
    public void setupUnitTexture(Node scene, String spatialName, int drawableId) {
        Log.d(TAG, "setupUnitTexture() " + spatialName);
        Spatial spatial = scene.getChildNamed(spatialName, true);
        if (!(spatial instanceof Geometry)) {
            Log.w(TAG, "No geometry named " + spatialName);
            return;
        }
        Bitmap bitmap = mBitmaps.get(drawableId);
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = decode(drawableId);
        }
        mBitmaps.remove(drawableId);
        AdvancedMaterial material = (AdvancedMaterial) ((Geometry) spatial).getMaterial();
        material.setTexture(OpenGLUtil.loadTexture(bitmap, true, material.getTexture()));
    }

    /**
     * Gives every geometry of the two measuring units and of the fixed-position pointers its own
     * copy of its material, so fading one of them leaves the others as they are.
     */
    public void setMaterials(Node scene, Node stationaryPart, Node movablePart) {
        Log.d(TAG, "setMaterials()");
        cloneMaterials(stationaryPart);
        cloneMaterials(movablePart);
        cloneMaterials(MachineTrainApplication.getFixedPositionsNode(scene));
    }

    private void cloneMaterials(Spatial spatial) {
        if (spatial instanceof Node) {
            for (Spatial child : ((Node) spatial).getChildren()) {
                cloneMaterials(child);
            }
        } else if (spatial instanceof Geometry && ((Geometry) spatial).getMaterial() != null) {
            spatial.setMaterial(((Geometry) spatial).getMaterial().clone());
        }
    }

    /**
     * Draws the move label (the value without its sign; the arrow shows the direction) into a
     * square bitmap for an adjustment arrow.
     *
     * @param view   the inflated horizontal_offset layout
     * @param move   the foot's move
     * @param invert turns the label upside down, for a scene seen from the other side
     */
    public Bitmap createArrowTexture(View view, float move, ValueFormatter formatter, boolean invert) {
        TextView text = (TextView) view.findViewById(R.id.distance);
        text.setText(formatter.fromOffsetValue(Math.abs(move), false));
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createScaledBitmap(ImageHelper.getBitmapFromView(view), TEXTURE_SIZE, TEXTURE_SIZE, true);
        if (invert) {
            Matrix matrix = new Matrix();
            matrix.postRotate(180f);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        }
        return bitmap;
    }

    /**
     * Shows or hides one adjustment arrow of the current machine. The two indices name the same
     * foot and direction in the two arrow sets (for example vertical 1 and horizontal 5 are both
     * back right down). The vertical set is used on the vertical adjustment screen, the horizontal
     * set otherwise; the arrow of the other set is hidden. Runs on the GL thread.
     *
     * @param verticalIndex   index into SpatialNames.AdjustmentArrows.VERTICAL
     * @param horizontalIndex index into SpatialNames.AdjustmentArrows.HORIZONTAL
     * @param textureId       the label texture
     * @param vertical        true on the vertical adjustment screen
     * @param show            false hides both arrows
     */
    public void setupArrow(Node scene, int verticalIndex, int horizontalIndex, int textureId, boolean vertical, boolean show) {
        Geometry verticalArrow = (Geometry) MachineTrainApplication.getVerticalArrow(scene, verticalIndex);
        Geometry horizontalArrow = (Geometry) MachineTrainApplication.getHorizontalArrow(scene, horizontalIndex);
        Geometry shown = vertical ? verticalArrow : horizontalArrow;
        Geometry hidden = vertical ? horizontalArrow : verticalArrow;

        hidden.setVisible(false);
        shown.setVisible(show);
        if (show) {
            AdvancedMaterial material = (AdvancedMaterial) shown.getMaterial();
            material.setTexture(textureId);
            ((AbstractMaterial) material).setAlpha(1f);
        }
    }
}
