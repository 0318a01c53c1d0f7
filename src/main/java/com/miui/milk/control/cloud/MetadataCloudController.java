/*
 * Requests metadata for a list of resource types from the sync read URL and returns the Metadata
 * section of the server's reply, or null when the ping or the request fails. The batch-sync
 * overrides do nothing and report a sync size of 0, so read with a type list is this controller's
 * only working path.
 */
package com.miui.milk.control.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.miui.milk.control.callback.AsyncTaskCallback;
import com.miui.milk.model.MetadataProtos;
import com.miui.milk.model.SyncRootProtos;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class MetadataCloudController extends BaseCloudController {

	public MetadataCloudController(Context context) {
		super(context);
	}

	public String getIMSI() {
		return mIMSI;
	}

	/**
	 * For a caller that only wants the metadata: a failure gives null and is told to nobody.
	 */
	public MetadataProtos.Metadata read(ArrayList<MetadataProtos.ResourceType> requestTypeList) {
		return read(requestTypeList, new AsyncTaskCallback() {
			public int run(String[] values) {
				// Always 1, so this callback never signals a cancel and any report sent to it is
				// dropped.
				return 1;
			}
		});
	}

	public MetadataProtos.Metadata read(ArrayList<MetadataProtos.ResourceType> requestTypeList, AsyncTaskCallback callback) {
		try {
			// A failed ping returns null at once, without the error callback below.
			tryPing(callback);
		} catch (Exception e1) {
			return null;
		}

		HttpResponse response = null;
		MetadataProtos.Metadata metadata = null;
		try {
			HashMap<String, String> prepareTransportParams = prepareTransportParams();

			MetadataProtos.Metadata.Builder metadataBuilder = MetadataProtos.Metadata.newBuilder();
			// A null list sends a request with no resource types.
			if (requestTypeList != null) {
				for (MetadataProtos.ResourceType resourceType : requestTypeList) {
					metadataBuilder.addRequest(resourceType);
				}
			}
			SyncRootProtos.SyncRoot.Builder syncreq = SyncRootProtos.SyncRoot.newBuilder();
			syncreq.setMetadata(metadataBuilder.build());

			response = mTransport.sendRequest(getSyncReadUrl(), syncreq.build(), prepareTransportParams);
			checkResponseStatus(response);

			// process response
			if (response != null) {

				// entity
				HttpEntity entity = response.getEntity();
				SyncRootProtos.SyncRoot syncroot = SyncRootProtos.SyncRoot.parseFrom(EntityUtils.toByteArray(entity));
				// Stays null if the send or parse throws; that error goes to makeExceptionCallback
				// with the response, which is null if sendRequest itself threw.
				metadata = syncroot.getMetadata();
			}
		} catch (Exception e) {
			Log.e("MetadataCloudController", "Cannot read metadata ", e);
			makeExceptionCallback(callback, response);
		}

		return metadata;
	}

	@Override
	public void clearPrepared() {
	}

	@Override
	public void saveInBatchMode(AsyncTaskCallback callback, SharedPreferences sharedPref) {
	}

	@Override
	public void read(AsyncTaskCallback callback, SharedPreferences sharedPref) {
	}

	@Override
	public int calculateSyncSize() {
		// Always 0: this controller has no items to sync.
		return 0;
	}
}
