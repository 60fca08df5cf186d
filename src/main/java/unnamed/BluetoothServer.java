/*
 * Publishes an L2CAP Bluetooth service and accepts one client on a background thread. start makes
 * the device discoverable using discoverMode, records its name and address, opens a notifier and
 * starts a thread on run, which blocks in acceptAndOpen until a peer connects. The public flags
 * listening, connected and failed report progress, and stop closes the notifier and clears them.
 * discoverMode is read only in start, so setDiscoverMode must come before start.
 */
package unnamed;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;

public final class BluetoothServer
        implements Runnable {

    private volatile Thread acceptThread;
    public boolean listening;
    public boolean connected;
    private final String serviceName;
    private L2CAPConnectionNotifier notifier;
    public L2CAPConnection connection;
    private BluetoothServerHandler handler;
    public String friendlyName;
    public String address;
    private int discoverMode;
    public boolean failed;


    public BluetoothServer(String passServiceName) {
        serviceName = passServiceName;
        discoverMode = DiscoveryAgent.LIAC;
    }

    public final void run() {
        try {
            connected = false;
            // Blocks until a client opens the service, so connected stays false until this call
            // returns.
            connection = notifier.acceptAndOpen();
            connected = true;
            if(handler != null) {
                return;
            }
        } catch (Exception exception) {
            // Any failure while accepting tears the server down through stop.
            stop();
            return;
        }
    }

    public final void setDiscoverMode(int passDiscoverMode) throws IllegalArgumentException {
        // Only GIAC and LIAC are accepted, and any other code throws before the field changes.
        if (passDiscoverMode != DiscoveryAgent.GIAC
                && passDiscoverMode != DiscoveryAgent.LIAC) {
            throw new IllegalArgumentException();
        } else {
            discoverMode = passDiscoverMode;
            return;
        }
    }

    public final void requirePositive(int number) throws IllegalArgumentException {
        // Zero counts as invalid: requirePositive(0) throws and requirePositive(1) returns.
        if (number <= 0) {
            throw new IllegalArgumentException();
        } else {
            return;
        }
    }

    public final void start() {
        try {

            LocalDevice local = LocalDevice.getLocalDevice();
            local.setDiscoverable(discoverMode);
            friendlyName = local.getFriendlyName();
            address = local.getBluetoothAddress();
            failed = false;

            StringBuffer connectionURL;
            (connectionURL = new StringBuffer()).append("btl2cap://localhost:");
            connectionURL.append(serviceName);
            connectionURL.append(";name=");
            connectionURL.append(address);
            connectionURL.append(";authenticate=false;encrypt=false;authorize=false");
            connectionURL.append(";ReceiveMTU=");
            connectionURL.append(672);
            connectionURL.append(";TransmitMTU=");
            connectionURL.append(672);
            System.out.println("--");
            notifier = (L2CAPConnectionNotifier) Connector.open(connectionURL.toString());
            System.out.println("--2");
            listening = true;
            acceptThread = new Thread(this);
            acceptThread.start();
            return;

        } catch (SecurityException securityException) {
            System.out.println(securityException.getClass() + " - " + securityException.getMessage());
            // failed is raised only for a SecurityException; other failures just call stop.
            failed = true;
            stop();
            return;
        } catch (Exception btException) {
            stop();
            return;
        }

    }

    public final void stop() {
        try {
            if (notifier != null) {
                // If close throws, the catch returns early, and the fields below keep their old
                // values.
                notifier.close();
                System.out.println("notifier.close()");
                notifier = null;
            }
            handler = null;
            listening = false;
            connected = false;
        } catch (Exception connectionException) {
            return;
        }
    }
}
