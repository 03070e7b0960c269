package com.soltador.common.service;

parcelable DeviceType;
