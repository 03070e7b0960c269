package com.soltador.common.fragment;

/**
 * Implemented by a host activity that picks photos for its fragments: the main photo of a machine
 * or report, and the extra report photos by their slot index.
 */
public interface IPhotoRequester {

    /**
     * Asks the host to let the user choose the main photo.
     */
    void onPhotoRequest();

    /**
     * Asks the host to let the user choose the extra photo for the given slot.
     */
    void onPhotosRequest(int index);
}
