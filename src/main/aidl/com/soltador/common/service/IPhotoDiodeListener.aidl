package com.soltador.common.service;

import com.soltador.common.service.DeviceType;

/**
 * Receives the detector (photodiode) values of both units; the type tells which unit sent them.
 */
interface IPhotoDiodeListener {
    void onPhotoDiodeValue(in DeviceType type, double y1, double y2, double amplification);
}
