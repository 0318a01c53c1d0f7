/*
 * Turns each binder request into a Job and hands it to one WorkExecutor whose workers cover
 * discovery, action invocation, and property reading, writing and subscription. initialize must
 * run before any request is accepted; until then, and after destroy, put returns 2001 instead of
 * queuing. The caller name is taken on the binder thread at the moment of the call and stored in
 * the job, because the worker thread can no longer see who called. The single instance lives for
 * the whole process and is reached through getInstance.
 */
package rensafen.service.transmitter.manipulator;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import miui.worker.Job;
import miui.worker.WorkExecutor;
import miui.worker.Worker;
import rensafen.api.transmitter.IDeviceManipulatorService;
import rensafen.api.transmitter.IDiscoveryListener;
import rensafen.api.transmitter.IGenericCompletionHandler;
import rensafen.api.transmitter.IInvokeCompletionHandler;
import rensafen.api.transmitter.IPropertyChangedListener;
import rensafen.api.transmitter.IReadPropertyCompletionHandler;
import rensafen.service.transmitter.manipulator.discovery.DiscoveryManager;
import rensafen.service.transmitter.manipulator.worker.ActionInvocationWorker;
import rensafen.service.transmitter.manipulator.worker.PropertyGettingWorker;
import rensafen.service.transmitter.manipulator.worker.PropertySettingWorker;
import rensafen.service.transmitter.manipulator.worker.PropertySubscriptionWorker;
import rensafen.service.transmitter.manipulator.worker.job.JobActionInvocation;
import rensafen.service.transmitter.manipulator.worker.job.JobDiscovery;
import rensafen.service.transmitter.manipulator.worker.job.JobPropertyGetting;
import rensafen.service.transmitter.manipulator.worker.job.JobPropertySetting;
import rensafen.service.transmitter.manipulator.worker.job.JobPropertySubscription;
import rensafen.service.transmitter.manipulator.worker.job.PropertySubscriptionInfo;
import rensafen.typedef.device.invocation.ActionInfo;
import rensafen.typedef.device.invocation.PropertyInfo;
import rensafen.typedef.property.Property;

/**
 * Binder of DeviceManipulatorService. Each request becomes a job run in order on one worker
 * thread; the return value only says whether the job was queued (0), and the outcome goes to the
 * handler. Callers are told apart by the package name of the calling uid.
 */
public class DeviceManipulatorServiceImpl extends IDeviceManipulatorService.Stub {
    private static final String TAG = "DeviceManipulatorServiceImpl";

    /**
     * Created lazily on the first call to getInstance, under classLock.
     */
    private static DeviceManipulatorServiceImpl instance = null;
    /**
     * Locking on the class object makes getInstance serialize like a static synchronized method.
     */
    private static Object classLock = DeviceManipulatorServiceImpl.class;

    private Context context = null;
    private WorkExecutor executor = null;
    private DiscoveryManager discoveryManager = null;

    private DeviceManipulatorServiceImpl() {
    }

    public static DeviceManipulatorServiceImpl getInstance() {
        // The check and the creation happen under one lock, so two threads never create two
        // instances.
        synchronized (classLock) {
            if (instance == null) {
                instance = new DeviceManipulatorServiceImpl();
            }
            return instance;
        }
    }

    /**
     * Does nothing while the executor exists, so the context passed first is the one kept; after
     * destroy, a new call builds fresh workers and a new DiscoveryManager.
     */
    public synchronized void initialize(Context context) {
        if (executor != null) {
            return;
        }
        // Keeps the application context, so the long-lived singleton does not hold on to a
        // caller's shorter-lived Activity or Service.
        this.context = context.getApplicationContext();
        discoveryManager = new DiscoveryManager(this.context);
        executor = new WorkExecutor();
        // Each worker is given the TYPE constant of the job class it executes.
        executor.addWorker(new DiscoveryWorker(this.context, JobDiscovery.TYPE));
        executor.addWorker(new ActionInvocationWorker(this.context, JobActionInvocation.TYPE));
        executor.addWorker(new PropertyGettingWorker(this.context, JobPropertyGetting.TYPE));
        executor.addWorker(new PropertySettingWorker(this.context, JobPropertySetting.TYPE));
        executor.addWorker(new PropertySubscriptionWorker(this.context, JobPropertySubscription.TYPE));
        // The executor starts only after all five workers have been added.
        executor.start();
    }

    /**
     * Setting executor to null makes later put calls return 2001 and lets initialize run again.
     */
    public synchronized void destroy() {
        if (executor != null) {
            executor.stop();
            executor = null;
        }
    }

    /**
     * Synchronized together with initialize and destroy, so a job never goes to an executor after
     * destroy has dropped it.
     */
    private synchronized int put(Job job) {
        if (executor == null) {
            return 2001;
        }
        executor.put(job);
        return 0;
    }

    private String getCallerName() {
        // Binder.getCallingUid reads the state of the current incoming call, so this must run on
        // the binder thread that is serving the request, not on a worker.
        String name = (context == null) ? null : context.getPackageManager().getNameForUid(Binder.getCallingUid());
        // Falls back to the uid as a decimal string, for example "10123", when no context is set
        // yet or the package manager has no name for the uid.
        return (name == null) ? String.valueOf(Binder.getCallingUid()) : name;
    }

    @Override
    public int startDiscovery(IGenericCompletionHandler handler, IDiscoveryListener listener) throws RemoteException {
        return put(new JobDiscovery(getCallerName(), JobDiscovery.OperationType.Start, handler, listener));
    }

    @Override
    public int stopDiscovery(IGenericCompletionHandler handler) throws RemoteException {
        return put(new JobDiscovery(getCallerName(), JobDiscovery.OperationType.Stop, handler, null));
    }

    @Override
    public int invoke(ActionInfo actionInfo, IBinder handler) throws RemoteException {
        // Only this method receives a raw IBinder; it is wrapped into IInvokeCompletionHandler
        // here before the job is built.
        return put(new JobActionInvocation(getCallerName(), actionInfo, IInvokeCompletionHandler.Stub.asInterface(handler)));
    }

    @Override
    public int readProperty(PropertyInfo propertyInfo, IReadPropertyCompletionHandler handler) throws RemoteException {
        return put(new JobPropertyGetting(getCallerName(), propertyInfo, handler));
    }

    @Override
    public int writeProperty(PropertyInfo propertyInfo, IGenericCompletionHandler handler) throws RemoteException {
        return put(new JobPropertySetting(getCallerName(), propertyInfo, handler));
    }

    @Override
    public int addPropertyChangedListener(PropertyInfo propertyInfo, IGenericCompletionHandler handler, IPropertyChangedListener listener) throws RemoteException {
        // Builds one subscription for the device service and registers the same listener for every
        // listed property; the worker performs the actual subscribe. An empty property list gives
        // a subscription with no listeners.
        PropertySubscriptionInfo info = createSubscriptionInfo(propertyInfo);
        for (Property p : propertyInfo.getPropertyList()) {
            info.setListener(p, listener);
        }
        return put(new JobPropertySubscription(info, handler, JobPropertySubscription.OperateType.SUBSCRIBE));
    }

    @Override
    public int removePropertyChangedListener(PropertyInfo propertyInfo, IGenericCompletionHandler handler) throws RemoteException {
        PropertySubscriptionInfo info = createSubscriptionInfo(propertyInfo);
        for (Property p : propertyInfo.getPropertyList()) {
            // A null listener for a property marks it for removal, while UNSUBSCRIBE tells the
            // worker which operation to run.
            info.setListener(p, null);
        }
        return put(new JobPropertySubscription(info, handler, JobPropertySubscription.OperateType.UNSUBSCRIBE));
    }

    private PropertySubscriptionInfo createSubscriptionInfo(PropertyInfo propertyInfo) {
        PropertySubscriptionInfo info = new PropertySubscriptionInfo();
        // Still runs on the binder thread, so the subscription records the client that made the
        // request.
        info.setCallerName(getCallerName());
        info.setDeviceId(propertyInfo.getDeviceId());
        info.setServiceType(propertyInfo.getServiceType());
        info.setServiceInternalName(propertyInfo.getServiceInternalName());
        return info;
    }

    /**
     * Starts or stops discovery for the job's caller.
     */
    private class DiscoveryWorker extends Worker {
        DiscoveryWorker(Context context, String jobType) {
            super(context, jobType);
        }

        @Override
        public void execute(Job job) {
            // Runs on the executor's thread and passes on the caller name recorded at request time
            // together with the handler, plus the listener for Start.
            JobDiscovery jobDiscovery = (JobDiscovery) job;
            switch (jobDiscovery.getOperationType()) {
                case Start:
                    discoveryManager.start(jobDiscovery.getCallerName(), jobDiscovery.getHandler(), jobDiscovery.getListener());
                    break;
                case Stop:
                    discoveryManager.stop(jobDiscovery.getCallerName(), jobDiscovery.getHandler());
                    break;
                // Any other operation is only logged, and the handler is never called for it.
                default:
                    Log.d(TAG, "unknown discovery operation");
                    break;
            }
        }
    }
}
