package com.miui.backup.service;

parcelable TransSizeProgressItem;
