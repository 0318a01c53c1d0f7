/*
 * Bundles a device host with a start or stop command as a job, both replaceable through setters
 * after construction.
 */
package rensafen.service.receiver.worker.job;

import rensafen.device.host.DeviceHost;

import miui.worker.Job;

public class JobHost extends Job {
  /**
   * Returned by getType for every instance, whatever host or command it holds.
   */
  public static final String TYPE = "JobHost";

  private Command cmd;
  private DeviceHost host;

  public Command getCmd() {
    return cmd;
  }

  public void setCmd(Command cmd) {
    this.cmd = cmd;
  }

  public JobHost(DeviceHost host, Command cmd) {
    this.host = host;
    this.cmd = cmd;
  }

  @Override
  public String getType() {
    return TYPE;
  }

  public DeviceHost getHost() {
    return this.host;
  }

  public void setHost(DeviceHost host) {
    this.host = host;
  }

  public enum Command {
    START, STOP
  }
}
