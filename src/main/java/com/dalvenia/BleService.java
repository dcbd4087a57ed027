/*
 * Holder for one GATT service UUID and its characteristic UUID strings.
 */
package com.dalvenia;

import java.util.ArrayList;
import java.util.List;

public class BleService {
    public String uuid;
    public List<String> characteristics = new ArrayList<String>();
}
