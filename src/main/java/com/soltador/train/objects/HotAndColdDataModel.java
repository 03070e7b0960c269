package com.soltador.train.objects;

/**
 * The data that the hot measurement items pass on through HotToColdCommunicator.
 */
public class HotAndColdDataModel {
}
