package com.miui.backup.service;

parcelable BRItem;
