package com.miui.backup.data;

parcelable TransDeviceInfo;
