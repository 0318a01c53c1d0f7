package com.miui.backup.data;

parcelable ReceivedFileInfo;
