/*
 * Connects Android's Bluetooth LE stack to native code, which receives every scan, connection,
 * service and characteristic event through the static native methods. init registers this object
 * for Bluetooth-enable results, builds the scan callback and gets the adapter; startScanning then
 * reports each matching advertisement through scanResults. connectPeripheral opens a GATT link
 * with its own callback handler and keeps it by address; read, write, discover and disconnect look
 * up that handle. After service discovery, notification descriptors are queued per device in
 * DescriptorManager and written one at a time. The services are reported only when that queue is
 * empty.
 */
package com.dalvenia;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class BleWrapper implements IBleIntentListener {
	private static final String TAG = "LOCKED UP";
	/**
	 * The first manufacturer id of an advertisement must be in this list, or the device is dropped
	 * unless its name marks DFU mode.
	 */
	private static final List<Integer> MFG_ID = Arrays.asList(0xa402, 0xa202);
	
    /**
     * Severity sent to the native logMessage as an integer: value() gives 0 for DEBUG, 1 for
     * WARNING and 2 for CRITICAL.
     */
    public enum LogLevel {
    	DEBUG(0),
    	WARNING(1),
    	CRITICAL(2);
    	
    	private final int _value;
    	LogLevel(int value) { _value = value; }
    	public int value() { return _value; }
    }

	/**
	 * Becomes true only when startLeScan accepts the callback. stopScanning clears it, and reset
	 * reads it to decide whether a scan must be stopped.
	 */
	private boolean _isScanning = false;
    /**
     * Set by init when an adapter exists but is turned off. While it is set, startScanning only
     * logs, and only btEnableResult with RESULT_OK clears it.
     */
    private boolean _waitForBTPower = false;
    private BluetoothManager _bluetoothManager = null;
    private BluetoothAdapter _bluetoothAdapter = null;
    private BluetoothGatt _bluetoothGatt = null;
    /**
     * Built once in init and given to both startLeScan and stopLeScan, so a stop refers to the
     * same callback instance that started the scan.
     */
    private LeScanCallback _scanCallback = null;
    
    /**
     * Devices seen in scans, keyed by address. For DFU-mode devices an existing key suppresses
     * repeat reports. Only reset empties it.
     */
    private HashMap<String, BluetoothDevice> _discoveredDevices = new HashMap<String, BluetoothDevice>();
    /**
     * Open GATT handles keyed by the exact string given to connectPeripheral. Read, write,
     * discover and disconnect fail with a log when their key is missing here.
     */
    private HashMap<String, BluetoothGatt> _discoveredDevicesGatt = new HashMap<String, BluetoothGatt>();
    
    // collection of descriptors to write upon service discovery
    private DescriptorManager _descriptorManager = new DescriptorManager();
 
    
    /**
     * Implemented in native code. The Java side only calls these methods to pass events on and
     * never expects a result back.
     */
    public static native void scanResults(String deviceName, String deviceIdentifier, byte[] scanData, boolean isConnectable);
    public static native void scanError(int error);
    public static native void connectionStateChanged(BluetoothGatt gatt, int status, int newState, boolean isConnectable);
    public static native void serviceDiscoveryResult(BleServiceScanResult result);
    public static native void characteristicDataAvailable(String device, String serviceUuid, String characteristicUuid, byte[] data);
    public static native void characteristicFinishedWrite(String device, String serviceUuid, String characteristicUuid, int status);
    public static native void logMessage(String message, int logLevel);


    /**
     * Until this runs the adapter is null, so startScanning fails and connectPeripheral only logs
     * a critical message.
     */
    public void init()
    {
    	// btEnableResult is the single method of IBleIntentListener, and these registrations are
    	// how enable results can reach this object.
    	LlaveVirtualService.instance().setBleIntentListener(this);
    	LlaveVirtualServiceActivity.instance().setBleIntentListener(this);
    	
    	log(LogLevel.DEBUG, "init");

    	// An advertisement is reported only if the device has a name, the record has at least 31
    	// bytes and at least one manufacturer id is present. Its first id must also be accepted,
    	// or the device name must be the DFU-mode name.
    	_scanCallback = new LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            	// skip anonymous devices
        		if(device.getName() == null) return;
        		
        		// advertisement packet shorter than 31bytes, report error and continue
        		if(scanRecord.length < 31) {
        			// The whole record is logged so that short packets can be inspected. The
        			// device is then skipped.
        			log(LogLevel.CRITICAL, "Received smaller advertizement packet than expected:" + Arrays.toString(scanRecord));
        			return;
        		}

        		// devices in DFU mode are reported only once (subsequent scan results are ignored)
        		boolean isDeviceInDfuMode = device.getName().equalsIgnoreCase("dfutarg");
            	
                // Only ids[0] is checked below, so a record that has several manufacturer ids
                // passes or fails on the first id alone.
                BleScanRecord scanRecordParsed = BleScanRecord.parseFromBytes(scanRecord);

                int[] ids = scanRecordParsed.getManufacturerIds();
                // A record without manufacturer data is dropped here, even when it comes from a
                // DFU-mode device, because this check runs first.
                if(ids.length == 0) return;
                
                int mfgId = ids[0];
        		if (! isDeviceInDfuMode && !MFG_ID.contains(mfgId)) {
        			return;  // skip devices that are neither in DFU mode nor ours
        		}

                // prepend the manufacturer id, which android keeps apart from the manufacturer data
				byte[] mIdA = {(byte) (mfgId & 0xFF), (byte) (mfgId >> 8)};
				// The id is placed low byte first. For example, 0xa402 gives {0x02, 0xa4}, so data
				// is [0x02, 0xa4, followed by the manufacturer data].
				byte[] mfgSpecificData = scanRecordParsed.getDefaultManufacturerData();
				byte[] data = new byte[mIdA.length + mfgSpecificData.length];
				System.arraycopy(mIdA, 0, data, 0, mIdA.length);
				System.arraycopy(mfgSpecificData, 0, data, mIdA.length, mfgSpecificData.length);

				// The legacy scan callback provides no connectable flag, so every reported device
				// is marked connectable.
				boolean isConnectable = true;
				String devId = device.getAddress();
				
                // Normal devices are reported on every advertisement received, and the map entry
                // is simply overwritten each time.
                if(!isDeviceInDfuMode) {
                	_discoveredDevices.put(devId, device);
					scanResults(device.getName(), devId, data, isConnectable);
                } else {
                	// notify only once
                	if(!_discoveredDevices.containsKey(devId)) {
                    	// A DFU-mode device is reported only the first time. It is reported again
                    	// only after reset clears the map.
                    	_discoveredDevices.put(devId, device);
    					scanResults(device.getName(), devId, data, isConnectable);
                	}
                }

            }
        };

    	_bluetoothManager = (BluetoothManager) LlaveVirtualService.instance().getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth. In that case the wait flag stays
        // clear and startScanning later logs a failure instead of waiting.
        _bluetoothAdapter = _bluetoothManager.getAdapter();
    
        // check whether bt is turned on
        if (_bluetoothAdapter != null && ! _bluetoothAdapter.isEnabled()) {
            log(LogLevel.WARNING, "No BT available. Will ask user to turn on");
            _waitForBTPower = true;
        }
    }
    
    /**
     * Turns local notification on or off for each characteristic with the notify property in each
     * discovered service, and sets its configuration descriptor value. Nothing is written to the
     * peripheral here: only when enabling is each descriptor queued for a later write. With enable
     * false the descriptors are given the disable value but are not queued.
     */
    public void toogleServiceNotifications(boolean enable, BluetoothGatt gatt) {
    	String device = gatt.getDevice().getAddress();

		// Reflects the last completed discovery, so before discovery the list is empty and nothing
		// is changed.
		List<BluetoothGattService> services = gatt.getServices();
		
        if(services.size() == 0) {
        	log(LogLevel.DEBUG, "No services were discovered");
        } else {
        	log(LogLevel.DEBUG, "Discovered " + services.size() + " services");

        	// we toggle notifications on all characteristics of all services that support them
        	for(final BluetoothGattService service : services) {
            	log(LogLevel.DEBUG, "service: " + service.getUuid().toString());

            	if(service.getCharacteristics().size() == 0) {
                	log(LogLevel.DEBUG, "No characteristics were discovered");
                	continue;
            	} else {
                	log(LogLevel.DEBUG, "Discovered " + service.getCharacteristics().size() + " characteristics");
            	}

            	for(final BluetoothGattCharacteristic c: service.getCharacteristics()) {
            		int charaProp = c.getProperties();
					// true exactly when the notify bit is set; indicate-only characteristics are skipped.
					if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
						// This only enables local delivery of notifications. The peripheral starts
						// sending only after the configuration descriptor write queued below
						// completes.
						if(!gatt.setCharacteristicNotification(c, enable)) {
							log(LogLevel.DEBUG, "Failed to set notification for characteristic");
						} else {
							// Standard Client Characteristic Configuration Descriptor UUID. Its
							// value tells the peripheral whether to send notifications.
							UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"); // cccd
							BluetoothGattDescriptor descriptor = c.getDescriptor(uuid);

							if(descriptor != null) {
								final byte[] val = enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
								// This only stages the value locally. The actual write happens
								// when the queue reaches this descriptor.
								descriptor.setValue(val);

								// Descriptors are queued in the order services and characteristics
								// are discovered, so they can be written one after another rather
								// than all at once.
								if(enable) _descriptorManager.pushPendingDescriptor(device, descriptor);
							} else {
								log(LogLevel.DEBUG, "onServiceDiscovered : characteristic doesn't have notification descriptor");
							}
						}
					} else {
						log(LogLevel.DEBUG, "onServiceDiscovered : characteristic doesn't support notifications. Properties mask: " + c.getProperties());
					}
            	}
        	}
        }


    }
    
    /**
     * A new instance is created for each connectPeripheral call. Once the link reports
     * disconnected, its dismissed flag turns every later callback on that instance into a no-op,
     * so a reconnection needs a new handler.
     */
    private class BluetoothGattCallbackHandler extends BluetoothGattCallback {
    	
    	private boolean dismissed = false;

    	//when connection state changes
    	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    		if(dismissed) return;
    		
        	super.onConnectionStateChange(gatt, status, newState);
        	
        	String device = gatt.getDevice().getAddress();
        	
        	log(LogLevel.DEBUG, "onConnectionStateChange: Device: " + device + " Status: " + status + " State: " + newState);
        	
            // Every state change is forwarded, connected ones included, before any cleanup for a
            // disconnect.
            connectionStateChanged(gatt, status, newState, true);
        	
            // Pending descriptors are dropped so that a later connection does not write stale ones.
            if(newState == BluetoothProfile.STATE_DISCONNECTED) {
            	_descriptorManager.clearDescriptorsForDevice(device);

            	log(LogLevel.DEBUG, "onConnectionStateChange: closing gatt");
                // make sure the gatt is closed from our side
                gatt.close();
                
            	// An entry still present means disconnectPeripheral did not remove it first, so
            	// the link was dropped by the peripheral or the stack. The stale handle is
            	// removed, so later lookups log "Failed to find GATT".
            	if(_discoveredDevicesGatt.containsKey(device)) {
                	log(LogLevel.CRITICAL, "Device connection state change not by us:" + device);
                    _discoveredDevicesGatt.remove(device);
            	}

            	// mark connection has dismissed to avoid further communication from Android BLE stack
            	// QtApp will not receive any more messages from android BLE stack
				dismissed = true;
            }
    	}

        //when discovering Services
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        	if(dismissed) return;
        	
        	super.onServicesDiscovered(gatt, status);
        	
        	String device = gatt.getDevice().getAddress();
        	log(LogLevel.DEBUG, "onServicesDiscovered : " + device + " Status=" + status);

        	// the following must happen in order:
        	//   - enable notification for each characteristic
        	//   - write descriptor for each notification. The stage dealing with this events is the following
        	//     other events for notifications will occur, they are postponed by the use of pending
        	//     descriptors
        	//   - send notification to Qt only after that
        	toogleServiceNotifications(true, gatt);
        	
        	//write descriptors for the pending characteristic notifications data...
        	if(_descriptorManager.hasPendingDescriptor(device)) {
        		// Starts the write chain. Each completed enable write ends in onDescriptorWrite,
        		// which removes the head of the queue and writes the next. Services are reported
        		// once the queue is empty.
        		writeNextDescriptor(device, gatt);
        	} else {
        		log(LogLevel.DEBUG, "onServiceDiscovered : no pending descriptor writes for: " + device);
        		
        		//otherwise, it is safe to just report the results of scan services to qt plugin...
        		reportServiceScanResults(gatt);
        	}
        }
        
        //when reading characteristic
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        	if(dismissed) return;

        	super.onCharacteristicRead(gatt, characteristic, status);
        	byte[] data = characteristic.getValue();
        	log(LogLevel.DEBUG, "onCharacteristicRead : " + characteristic.getUuid().toString());

            String deviceIdentifier = gatt.getDevice().getAddress();
            
            // Reads and notifications reach native code through the same
            // characteristicDataAvailable call with the same arguments.
            characteristicDataAvailable(deviceIdentifier, characteristic.getService().getUuid().toString(), characteristic.getUuid().toString(), data);

        }
        
        /**
         * The status is forwarded unchanged, so native code decides whether the write succeeded.
         */
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
        	if(dismissed) return;
        	
        	super.onCharacteristicWrite(gatt, characteristic, status);
        	log(LogLevel.DEBUG, "onCharacteristicWrite : status=" + status);

            String deviceIdentifier = gatt.getDevice().getAddress();

            // notify the native side that writing has finished
            characteristicFinishedWrite(deviceIdentifier, characteristic.getService().getUuid().toString(), characteristic.getUuid().toString(), status);
        }
        
        //when characteristic data changes
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        	if(dismissed) return;
        	
        	super.onCharacteristicChanged(gatt, characteristic);

        	log(LogLevel.DEBUG, "onCharacteristicChanged: " + characteristic.getService().getUuid().toString());

        	byte[] data = characteristic.getValue();
        	
            String deviceIdentifier = gatt.getDevice().getAddress();
            // Notification payloads arrive here only for characteristics whose descriptor write
            // was issued during service discovery.
            characteristicDataAvailable(deviceIdentifier, characteristic.getService().getUuid().toString(), characteristic.getUuid().toString(), data);
        }
        
        //when descriptor is read
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        	if(dismissed) return;
        	
        	super.onDescriptorRead(gatt, descriptor, status);
        	// Descriptor reads, like reliable-write completions below, are only logged and never
        	// reach native code.
        	log(LogLevel.DEBUG, "onDescriptorRead");
        }
        
        //when descriptor is written -- NOTE: this is where notifications get registered
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        	if(dismissed) return;
        	
        	super.onDescriptorWrite(gatt, descriptor, status);

        	String device = gatt.getDevice().getAddress();

        	String uuid = descriptor.getCharacteristic().getUuid().toString();
        	String duuid = descriptor.getUuid().toString();
        	
        	log(LogLevel.DEBUG, "onDescriptorWrite : " + uuid + " : " + duuid +  " Status=" + status);
           
            //this is where we check if a notification-enabling descriptor was written...
            if(descriptor.getValue() == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) {
            	// Only writes of the enable value move the queue forward; disable writes leave it
            	// untouched. The head removed here is the descriptor whose write was started,
            	// because writes are issued one at a time from the head.
            	_descriptorManager.popPendingDescriptor(device);
            	
            	if(_descriptorManager.hasPendingDescriptor(device)) {
            		writeNextDescriptor(device, gatt);
            	} else {
            		// all pending descriptors are written, report the discovered services
            		reportServiceScanResults(gatt);
            	}
            }
        }
        
        //when reliable write is completed
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        	if(dismissed) return;
        	
        	super.onReliableWriteCompleted(gatt, status);
        	log(LogLevel.DEBUG, "onReliableWriteCompleted");
        }
    }
    
    //write next descriptor in the pending collection for a given device
    private void writeNextDescriptor(String device, BluetoothGatt gatt) {
    	// Tries the head of the queue and removes each descriptor whose write fails to start. The
    	// loop ends either with one write in progress (its descriptor kept at the head) or with an
    	// empty queue. For example, with queue [A, B], if A fails and B starts, A is removed, B
    	// stays and no report is sent yet.
    	while(_descriptorManager.hasPendingDescriptor(device) && 
    		  !_descriptorManager.writePendingDescriptor(device, gatt)) {
    		_descriptorManager.popPendingDescriptor(device);
    	}
    	// when no write could start, nothing is left to wait for: report the services now
    	if(!_descriptorManager.hasPendingDescriptor(device))
    		reportServiceScanResults(gatt);
    }
    
    //report the services that have been discovered to qt plugin...
    public void reportServiceScanResults(BluetoothGatt gatt) {
    	// Turns each discovered service into a BleService holding its characteristic UUID strings,
    	// in the order getServices returns them, and sends them in a single result. With zero
    	// services nothing is sent and only a critical log remains.
    	String device = gatt.getDevice().getAddress();
        List<BleService> services = new ArrayList<BleService>();
        List<BluetoothGattService> gattServices = gatt.getServices();
        
        for(final BluetoothGattService service : gattServices) {
            BleService s = new BleService();
            s.uuid = service.getUuid().toString();
            
            List<BluetoothGattCharacteristic> characteristics =  service.getCharacteristics();
            
            for(final BluetoothGattCharacteristic c : characteristics) {
                s.characteristics.add(c.getUuid().toString());
            }
            
            services.add(s);
        }
        
        // report to caller...
        if(services.size() > 0) {
            BleServiceScanResult reply = new BleServiceScanResult();
            reply.services = services;
            reply.deviceIdentifier = device;
            serviceDiscoveryResult(reply);
        } else {
        	log(LogLevel.CRITICAL, "Failed to discover services on the device: " + device);
        }
    }
    
    
    
    /**
     * Stops a running scan, asks each open link to disconnect, then empties both maps and every
     * descriptor queue. Because the maps are cleared right after the disconnect requests, the
     * later disconnect callbacks find no entry and skip the "not by us" log.
     */
    public void reset() {
    	 log(LogLevel.DEBUG, "reset");

    	 if(_isScanning) {
    		 stopScanning();
    	 }
    	 
    	 // disconnect any active connections
    	 for(BluetoothGatt gatt : this._discoveredDevicesGatt.values()) {
    		 gatt.disconnect();
    	 }
    	 
    	 this._discoveredDevices.clear();
    	 this._discoveredDevicesGatt.clear();
    	 this._descriptorManager.reset();
    }

    /**
     * Returns null when gatt is null, when the service is missing or when the characteristic is
     * missing. Only the first two cases are logged here, and callers log the third.
     * UUID.fromString throws IllegalArgumentException on a malformed string, and nothing here
     * catches it.
     */
    private BluetoothGattCharacteristic getCharacteristicForService(BluetoothGatt gatt, String serviceUUID, String charateristicUUID) {
    	BluetoothGattCharacteristic target = null;
    	if (gatt != null)
    	{
			BluetoothGattService valueService = gatt.getService(UUID.fromString(serviceUUID));
			if (valueService != null) {
				target = valueService.getCharacteristic(UUID.fromString(charateristicUUID));
			} else {
				log(LogLevel.CRITICAL, "Failed to find service with uuid " + serviceUUID);
			}
		}else{
			log(LogLevel.CRITICAL, "Cannot find service " + serviceUUID + ", gatt is null");
		}

    	return target;
    }
    
    // used by QT plugin
    public void writeCharachteristic(String deviceIdentifier, String serviceUUID, String charateristicUUID, byte[] data) {
        log(LogLevel.DEBUG, "writeCharachteristic : " + deviceIdentifier + " : " + serviceUUID + " : " + charateristicUUID);
        // deviceIdentifier must match the address string given to connectPeripheral, because that
        // string is the map key.
        BluetoothGatt gatt = _discoveredDevicesGatt.get(deviceIdentifier);
        if(gatt != null) {
            BluetoothGattCharacteristic target = getCharacteristicForService(gatt, serviceUUID, charateristicUUID);
            if(target != null) {

                if(target.setValue(data)) {
                   int charaProp = target.getProperties();
                   // Write without response is chosen whenever the characteristic offers it, even
                   // if it also supports acknowledged writes.
                   boolean writeWithoutResponse = (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;

					log(LogLevel.DEBUG, "Should wait for notification? " + writeWithoutResponse);

					if(writeWithoutResponse) {
						target.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					} else {
						target.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					}
                	
            		// A false return means the write did not start, for example while another GATT
            		// operation is still pending. This case is only logged, so native code gets no
            		// characteristicFinishedWrite for it.
            		if(!gatt.writeCharacteristic(target)) {
                        log(LogLevel.CRITICAL, "Failed to write characteristic " + charateristicUUID);
                	}

                } else {
                    log(LogLevel.CRITICAL, "Failed to set characteristic value " + charateristicUUID);
                }
            } else {
                log(LogLevel.CRITICAL, "Failed to find characteristic " + charateristicUUID);
            }
        } else {
        	log(LogLevel.CRITICAL, "Failed to find GATT");
        }
    }

    public void readCharachteristic(String deviceIdentifier, String serviceUUID, String charateristicUUID) {
        log(LogLevel.DEBUG, "readCharachteristic : " + deviceIdentifier + " : " + serviceUUID + " : " + charateristicUUID);
        BluetoothGatt gatt = _discoveredDevicesGatt.get(deviceIdentifier);
        if(gatt != null) {
            BluetoothGattCharacteristic target = getCharacteristicForService(gatt, serviceUUID, charateristicUUID);
            if(target != null) {
				// The value arrives later in onCharacteristicRead. If the read cannot start, it is
				// only logged and native code gets no reply.
				if(!gatt.readCharacteristic(target)) {
                    log(LogLevel.CRITICAL, "Failed to read characteristic " + charateristicUUID);
                }
            } else {
                log(LogLevel.CRITICAL, "Failed to find characteristic " + charateristicUUID);
            }
        } else {
        	log(LogLevel.CRITICAL, "Failed to find GATT");
        }
    }
    
    /**
     * Only logs while waiting for Bluetooth power or while a scan is already running. Otherwise
     * _isScanning records whether startLeScan accepted the callback, and it is false when there is
     * no adapter.
     */
    public void startScanning() {
    	log(LogLevel.DEBUG, "startScanning");

    	if(_waitForBTPower) {
    		log(LogLevel.DEBUG, "Must wait for power to turn on");	
    	} else if(!_isScanning)
        {
            _isScanning = _bluetoothAdapter != null && _bluetoothAdapter.startLeScan(_scanCallback);
            if(_isScanning)
            	log(LogLevel.DEBUG, "Started the scan");
            else {
            	log(LogLevel.CRITICAL, "Failed to start scanning");
            }
        } else {
        	log(LogLevel.WARNING, "Already scanning");
        }
    }
    
    public void stopScanning() {
    	log(LogLevel.DEBUG, "stopScanning");
    	// The flag is cleared before the adapter check, so the scan counts as stopped even when no
    	// adapter exists.
    	_isScanning = false;
        if(_bluetoothAdapter != null)
        	_bluetoothAdapter.stopLeScan(_scanCallback);
    }
    
    public boolean isScanning() {
        return _isScanning;
    }
    
    // triggered by clients on Qt side
    public void connectPeripheral(String peripheral)
    {
    	log(LogLevel.DEBUG, "connectPeripheral: " + peripheral);
        if (_bluetoothAdapter == null) {
        	log(LogLevel.CRITICAL, "_bluetoothAdapter is null");
        } else {
            // getRemoteDevice throws IllegalArgumentException on a malformed address, and the
            // exception reaches the caller.
            BluetoothDevice device = _bluetoothAdapter.getRemoteDevice(peripheral);
            if (device != null) {
            	
                // With autoConnect false, a direct connection attempt is made. The handle is
                // stored before the link is up, so later calls can find it even before
                // onConnectionStateChange reports connected.
                BluetoothGatt gatt = device.connectGatt(LlaveVirtualService.instance().getBaseContext(), false, new BluetoothGattCallbackHandler());
                _discoveredDevicesGatt.put(peripheral, gatt);
                
            } else {
            	log(LogLevel.CRITICAL,"Failed to find device");
            }
        }
    }

    // used by Qt
    public void disconnectPeripheral(String peripheral) {
    	log(LogLevel.DEBUG, "disconnectPeripheral");
        BluetoothGatt gatt = _discoveredDevicesGatt.get(peripheral);
        if(gatt != null) {
             // The entry is removed before disconnecting, so the handler's disconnect callback
             // treats this as a requested disconnect and closes the gatt without the critical log.
             _discoveredDevicesGatt.remove(peripheral);
             gatt.disconnect();
        } else {
        	log(LogLevel.CRITICAL, "Failed to find GATT");
        }
    }


    // triggered by clients on Qt side
	// Android will call onServicesDiscovered
    public void discoverServices(String peripheral) {
    	log(LogLevel.DEBUG, "discoverServices : " + peripheral);
        BluetoothGatt gatt = _discoveredDevicesGatt.get(peripheral);
        if(gatt != null) {
            gatt.discoverServices();
        } else {
        	log(LogLevel.CRITICAL, "Failed to find GATT");
        }
    }
	
	/**
	 * Every message is sent to the native logMessage with the "[J] " prefix and the integer value
	 * of its level.
	 */
	public static void log(LogLevel level, String msg) {
		logMessage("[J] " + msg, level.value());
	}
	
	
	// helper class to manage pending descriptor writes
    private class DescriptorManager {
    	/**
    	 * A queue per device: index 0 is the descriptor being written or the next one to write.
    	 * Push appends and pop removes index 0. A device's key remains with an empty list once the
    	 * queue is drained.
    	 */
    	private HashMap<String,ArrayList<BluetoothGattDescriptor>> _pendingDescriptorWrites =
    			new HashMap<String, ArrayList<BluetoothGattDescriptor>>();

        public void reset() {
        	_pendingDescriptorWrites.clear();
        }
        
        
        public void pushPendingDescriptor(String device, BluetoothGattDescriptor descriptor) {
        	// The list for a device is created on the first push only, so later pushes append to
        	// the same list.
        	if(_pendingDescriptorWrites.get(device) == null) {
        		_pendingDescriptorWrites.put(device, new ArrayList<BluetoothGattDescriptor>());
        	}
        	
            _pendingDescriptorWrites.get(device).add(descriptor);
        }
        
        
        public void popPendingDescriptor(String device)
        {
        	// Popping an absent or empty queue does nothing.
        	if(hasPendingDescriptor(device)) {
    			_pendingDescriptorWrites.get(device).remove(0);
        	}
        }
        
        public boolean hasPendingDescriptor(String device) {
        	 // A missing key and an empty list both count as having nothing pending.
        	 return (_pendingDescriptorWrites.get(device) != null && _pendingDescriptorWrites.get(device).size() != 0);
        }
        
        //Writes the pending descriptor in the collection.
        public boolean writePendingDescriptor(String device, BluetoothGatt gatt) {
            // Starts writing the head without removing it: the caller removes it if the write
            // fails to start, and onDescriptorWrite removes it once the write completes. Returns
            // false when the queue is empty or the write did not start.
            boolean ok = false;
            
            if(hasPendingDescriptor(device)) {
                BluetoothGattDescriptor targetDescriptor = _pendingDescriptorWrites.get(device).get(0);
                ok = gatt.writeDescriptor(targetDescriptor);
                if(ok) {
                    log(LogLevel.DEBUG, "writePendingDescriptor : wrote descriptor for characteristic: " +
                            targetDescriptor.getCharacteristic().getUuid().toString() + " for device: " + device +
                            " Descriptor: " + targetDescriptor.getUuid().toString());
                } else {
                    log(LogLevel.WARNING, "writePendingDescriptor : failed to write descriptor for characteristic: " +
                            targetDescriptor.getCharacteristic().getUuid().toString() + " for device: " + device);
                }
            }
            
            return ok;
        }
        
        //Remove all of the Descriptors for a given device
        public void clearDescriptorsForDevice(String device) {
        	// One debug line is logged for each descriptor removed.
        	while(hasPendingDescriptor(device)) {
           		 log(LogLevel.DEBUG, "clearDescriptorsForDevice : " + device);
           		 popPendingDescriptor(device);
        	}
        }
    }
    

	
	@Override
	public void btEnableResult(int resultCode) {
		log(LogLevel.DEBUG, "btEnableResult : " + resultCode);

		// Only RESULT_OK (the user accepted) clears the wait flag and starts scanning; any other
		// value leaves scanning blocked.
		if(resultCode == Activity.RESULT_OK) {
			_waitForBTPower = false;  // clear flag to allow future operations
			log(LogLevel.DEBUG, "BT power was turned on");
			// Scanning starts immediately once power is confirmed, without waiting for native code
			// to ask again.
			startScanning();
		} else {
			log(LogLevel.CRITICAL, "User refused to turn BT power on");
		}		
	}
}
