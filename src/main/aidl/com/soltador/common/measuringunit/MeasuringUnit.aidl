package com.soltador.common.measuringunit;

parcelable MeasuringUnit;
