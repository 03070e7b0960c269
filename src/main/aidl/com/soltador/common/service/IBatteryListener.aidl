package com.soltador.common.service;

import com.soltador.common.service.DeviceType;

/**
 * Receives battery level and charging status of both units; the type tells which unit sent them.
 */
interface IBatteryListener {
    void onBatteryLevel(in DeviceType type, int level);
    void onChargingStatus(in DeviceType type, boolean isCharging);
}
