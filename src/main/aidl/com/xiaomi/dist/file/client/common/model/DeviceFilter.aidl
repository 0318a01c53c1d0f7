package com.xiaomi.dist.file.client.common.model;

parcelable DeviceFilter;
