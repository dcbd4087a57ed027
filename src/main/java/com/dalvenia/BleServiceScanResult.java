/*
 * Holder for one device address and its discovered services.
 */
package com.dalvenia;

import java.util.ArrayList;
import java.util.List;

public class BleServiceScanResult {
    public String deviceIdentifier;
    public List<BleService> services = new ArrayList<BleService>();
}
