/*
 * Passes JSR-82 discovery callbacks to the BluetoothScanner that created it. Devices and services
 * whose Bluetooth address is already listed are dropped. Each completed inquiry or service search
 * moves the scanner on to its next service search.
 */
package unnamed;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public final class ScanListener implements DiscoveryListener {

  private final BluetoothScanner owner;

  public ScanListener(BluetoothScanner owner) {
    this.owner = owner;
  }

  public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
      // Matching by address keeps one entry per device even if the inquiry reports it more than
      // once.
      for (int i = 0; i < this.owner.deviceCount; i++) {
        if (((RemoteDevice)this.owner.devices.elementAt(i)).getBluetoothAddress().equals(device.getBluetoothAddress())) {return;}
      }
      this.owner.addDevice(device); }

  public final void inquiryCompleted(int discType) {
    this.owner.onInquiryDone();
    this.owner.searchNextService(); }

  public final void servicesDiscovered(int transId, ServiceRecord[] records) {
    System.out.println("servicesDiscovered : " + transId);
      // Only callbacks carrying exactly one record are used, and at most one service is kept per
      // host address.
      if ((records == null) || (records.length != 1)) {return;}
      for (int i = 0; i < this.owner.serviceCount; i++) {
        if (((ServiceRecord)this.owner.services.elementAt(i)).getHostDevice().getBluetoothAddress()
          .equals(records[0].getHostDevice().getBluetoothAddress())) {return;}
      }
      this.owner.addService(records[0]);
  }

  public final void serviceSearchCompleted(int transId, int respCode)
  {
    System.out.println("serviceSearchCompleted : " + transId + "," + respCode);
    this.owner.searchNextService();
  }
}
