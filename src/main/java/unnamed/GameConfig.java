/*
 * Shared constants: a server and a scanner, both built from one identical identifier string.
 */
package unnamed;

public interface GameConfig {
   BluetoothServer KEY_A = new BluetoothServer("344131415161718191A1B1C1D1E1F110");
   BluetoothScanner KEY_B = new BluetoothScanner("344131415161718191A1B1C1D1E1F110");
}
