/*
 * Runs a Bluetooth (JSR-82) scan in two phases and then opens L2CAP links. startScan clears
 * earlier results and starts a device inquiry; a ScanListener reports each device through
 * addDevice. When the inquiry ends, onInquiryDone makes one search-id slot per device.
 * searchNextService then starts one service search at a time for the configured UUID, so
 * completion callbacks step through the devices until scanning turns true. Found records collect
 * in services, getServiceNames builds a cached list of host names, and stop cancels the inquiry
 * and the last search and clears all results.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

public final class BluetoothScanner
{
  /**
   * Only services that carry this UUID are asked for in each search.
   */
  private UUID       serviceUuid;
  public boolean     scanning;
  public boolean     searching;
  private boolean    serviceSearchActive;
  /**
   * Used both as the local discoverable mode and as the inquiry access code, so the two always
   * match.
   */
  private int        discoveryMode;
  public int         deviceCount;
  public int         serviceCount;
  public int         searchIndex;
  public Vector      devices;
  public Vector      services;
  /**
   * Transaction id of each device's service search, indexed like devices; -1 means no search was
   * started for that device.
   */
  private int[]      searchIds;
  private DiscoveryAgent agent;
  private ScanListener  listener;
  /**
   * Cached result of getServiceNames; set back to null whenever services change so the next call
   * rebuilds it.
   */
  private String[]   names;
  public boolean     failed;
  public String      connectionUrl;
  public boolean     securityDenied;
  /**
   * Diagnostic text that only stop writes.
   */
  public String      status;

  public BluetoothScanner(String uuid)
  {
    status = "";
    // The false flag makes the string parse as a full 128-bit UUID rather than a short one.
    this.serviceUuid = new UUID(uuid, false);
    this.discoveryMode = DiscoveryAgent.LIAC;
    this.devices = new Vector();
    this.services = new Vector();
  }

  public final void setDiscoveryMode(int mode)
    throws IllegalArgumentException
  {
    if ((mode != DiscoveryAgent.GIAC) && (mode != DiscoveryAgent.LIAC))
      throw new IllegalArgumentException();
    this.discoveryMode = mode;
  }

  public final boolean startScan()
  {
    try {
      // Reset every counter before the new inquiry so results from an earlier run cannot mix with
      // this one.
      deviceCount = 0; serviceCount = 0; searchIndex = 0; names = null;
      connectionUrl = null; scanning = false;
      devices.removeAllElements(); services.removeAllElements();
      LocalDevice localDevice = LocalDevice.getLocalDevice();
      localDevice.setDiscoverable(this.discoveryMode);
      localDevice.getFriendlyName();
      localDevice.getBluetoothAddress();
      agent = localDevice.getDiscoveryAgent();
      // The listener is kept in a field because stop must pass the same object to cancelInquiry.
      this.listener = new ScanListener(this);
      // startInquiry returns at once; devices then arrive on the stack's callback thread.
      agent.startInquiry(this.discoveryMode, listener);
      // onInquiryDone acts only while searching is set, which marks the inquiry phase.
      this.searching = true; this.failed = false;
      return true;

    } catch (Exception e) {

    }
    // Reached when any call above throws, for example if Bluetooth is off; the fields are already
    // reset by then.
    return false;
  }

  public final void addDevice(RemoteDevice device)
  {
    // Locked on the vector because the callback thread appends while other code reads.
    synchronized (this.devices) {
      this.devices.addElement(device);
      this.deviceCount += 1;
    }
  }

  public final void onInquiryDone() {
    if (this.searching) {
      this.services.removeAllElements();
      // Sized from the count at inquiry end, so later indexes line up with devices.
      this.searchIds = new int[this.deviceCount];
      for (int i = 0; i < this.deviceCount; i++) {
        this.searchIds[i] = -1;
      }
      this.searchIndex = 0;
      this.serviceCount = 0;
      this.names = null;
      this.searching = false;
      // Lets searchNextService start the per-device searches.
      this.serviceSearchActive = true;
    }
  }

  public final void addService(ServiceRecord record) {
    synchronized (this.services) {
      this.services.addElement(record);
      this.serviceCount += 1;
      this.names = null;
    }
  }



  /**
   * Lazily builds one host friendly name per service; getFriendlyName(true) asks the remote device
   * over the air. It returns null when there are no services, or when any name is null or blank,
   * for example after an IOException leaves its entry null. In that case the cache is cleared so
   * the next call tries all names again.
   */
  public final String[] getServiceNames()
  {
	if ((this.serviceCount > 0) && (this.names == null)) {
	  this.names = new String[this.serviceCount];
	  for (int i = 0; i < this.serviceCount; i++) {
		ServiceRecord record = (ServiceRecord)this.services.elementAt(i);
	    try {
	      this.names[i] = record.getHostDevice().getFriendlyName(true);
	    }
	    catch (IOException ignored)
	    {
	    }
	    catch (Throwable t) {
	      if ((this.names[i] == null) || (this.names[i].trim().length() <= 0)) {
	        this.names = null;
	        return null;
	      }
	      throw t;
	    }
	    if ((this.names[i] == null) || (this.names[i].trim().length() <= 0)) {
	      this.names = null;
	      return null;
	    }
	  }
	}
	return this.names;
  }

  /**
   * Synchronized because it is called from both the inquiry-completed and the search-completed
   * callbacks. With 2 devices: the inquiry callback starts device 0 (index 1), the first
   * completion starts device 1 (index 2 equals the count, so scanning turns true), and the second
   * completion falls through to the else branch.
   */
  public final synchronized void searchNextService() {
	if (!this.serviceSearchActive) {
		return;
	}

	if (this.searchIndex < this.deviceCount) {
	  RemoteDevice device = (RemoteDevice)this.devices.elementAt(this.searchIndex);
	  try {
	    LocalDevice localDevice = LocalDevice.getLocalDevice();
	    this.agent = localDevice.getDiscoveryAgent();
	    // A null attribute set asks only for the default attributes; each search gets its own
	    // listener.
	    int searchId = this.agent.searchServices(null, new UUID[] { this.serviceUuid }, device, new ScanListener(this));
	    this.searchIds[this.searchIndex] = searchId;
	    this.searchIndex += 1;
	    if (this.searchIndex == this.deviceCount) {
    		this.serviceSearchActive = false;
    		this.scanning = true;
    	}
	  }
	  catch (Exception e)
	  {
		// A failed search drops the remaining devices but still marks the scan finished, with
		// failed set.
		this.serviceSearchActive = false;
		this.scanning = true;
		this.failed = true;
		this.searchIndex = this.deviceCount;
	  }
	} else {
	    this.serviceSearchActive = false;
	    this.scanning = true;
	}
  }

  public final L2CAPConnection openConnection(int index)
  {
	try {
	    ServiceRecord record = (ServiceRecord)this.services.elementAt(index);
	    // Security level 0 with no master requirement; the cast below needs the record to describe
	    // an L2CAP service.
	    String url = record.getConnectionURL(0, false);
	    System.out.println(url);
	    L2CAPConnection connection = (L2CAPConnection)Connector.open(url);
	    // Stored so a later reconnect can go through openUrl.
	    this.connectionUrl = url;

	    return connection;
	} catch (SecurityException e) {
	    // Records that the platform refused the connection; every failure returns null.
	    this.securityDenied = true;
	} catch (Exception e) {}

	return null;
  }

  public final L2CAPConnection openUrl(String url)
  {
	try {
	    L2CAPConnection connection = (L2CAPConnection)Connector.open(url);
	    this.connectionUrl = url;

	    return connection;
	} catch (SecurityException e) {
	    this.securityDenied = true;
	} catch (Exception e) {}

	return null;
  }

  /**
   * Synchronized with searchNextService so that a search cannot start while state is being torn
   * down.
   */
  public final synchronized void stop() {
    this.failed = false;
    this.serviceSearchActive = false;
    this.searching = false;
    this.scanning = false;

    status = ":"+searchIndex+":";

    if (this.agent != null) {
      // Uses the stored inquiry listener; this does not depend on whether an inquiry is still
      // running.
      this.agent.cancelInquiry(this.listener);
      if (this.searchIds != null) {
        if (this.searchIndex > 0) {
          // Searches run one at a time, so only the most recently started id, at searchIndex - 1,
          // can still be active.
          boolean cancelled = this.agent.cancelServiceSearch(this.searchIds[(this.searchIndex - 1)]);
          status += (this.searchIds[(this.searchIndex - 1)] + ":" + (this.searchIndex - 1) + ":" + cancelled + ":");
        } else {
          status = "searchingDevice==0";
        }
        this.searchIds = null;
      }
      this.agent = null;
    }
    this.devices.removeAllElements();

    this.services.removeAllElements();

    this.deviceCount = 0;
    this.serviceCount = 0;
    this.searchIndex = 0;
    this.names = null;
    this.connectionUrl = null;
  }
}
