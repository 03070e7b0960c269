package com.soltador.common.adapter;

import android.view.View;

/**
 * One tile of a help grid (HelpGridFragment, LegalFragment): what it shows, shown by HelpAdapter,
 * and what a click on it does. A resource id of 0 means none.
 */
public interface HelpItem {

    /**
     * Runs the tile's action.
     *
     * @param v the clicked tile, a GridHelpView
     */
    void execute(View v);

    int getTitleResource();

    int getIconResource();

    int getOverlayResource();

    /**
     * The kind of tile, e.g. HelpGridFragment.ITEM_TYPE_INSTRUCTION.
     */
    int getType();

    int getHeaderTextResource();
}
