/*
 * Runs host jobs on a Worker, where each job's command makes its host start or stop and any other
 * command is ignored.
 */
package rensafen.service.receiver.worker;

import android.content.Context;
import android.util.Log;

import rensafen.service.receiver.worker.job.JobHost;

import miui.worker.Job;
import miui.worker.Worker;

public class HostWorker extends Worker {
	private static final String TAG = "HostWorker";
	
	public HostWorker(Context context, String name) {
		super(context, name);
	}
	
	@Override
	public void execute(Job job) {
		Log.d(TAG, "execute");
		// Any job that is not a JobHost throws ClassCastException here.
		JobHost jobHost = (JobHost) job;
		switch (jobHost.getCmd()) {
		case START: {
			jobHost.getHost().doStart();
			break;
		}
		case STOP: {
			jobHost.getHost().doStop();
			break;
		}
		default:
			break;
		}
	}
}
