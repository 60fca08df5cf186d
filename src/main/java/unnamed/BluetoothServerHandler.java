package unnamed;

/**
 * Type of BluetoothServer's connection handler; the server never assigns one.
 */
public interface BluetoothServerHandler {
}
