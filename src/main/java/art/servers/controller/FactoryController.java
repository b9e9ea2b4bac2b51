/*
 * Keeps one ControllerDevice for each device in the shared model, polling every five seconds. It
 * creates controllers for new devices, and closes those whose device has vanished or whose
 * information-update timestamp has changed since the controller was made. The constructor only
 * names the thread, so start() must be called separately.
 */
package art.servers.controller;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.servers.Shared;

import java.util.HashMap;

public class FactoryController extends Thread{
	
	/**
	 * Maps each controller to its device's update timestamp as recorded at creation; it is filled
	 * by run's first loop, read to detect a changed device, and cleared by removeController.
	 */
	public HashMap<ControllerDevice, Long> timestamps = new HashMap<>();
	
	public FactoryController() {	
		setName("Factory controller");
	}

	public void run() {
		
		while(true) {
			
			try {
				for(Device device: Shared.model.getDevices() ) {
							
					if(!Shared.existsDeviceController(device)) {
						
						ControllerDevice controller = addController(device);
						timestamps.put(controller, device.getLastTimestampInformationUpdate());
					}
					
				}
					
			}catch(Exception e) {
				e.printStackTrace();
			}
			
			try {
				for(Controller controller: Shared.lcontroller) {
					
					if(controller instanceof ControllerDevice) {
						
						Device device =  ((ControllerDevice)controller).getDevice();
						
						if(!Shared.model.existsDevice(device.getIdentifier())) {
							
							removeController((ControllerDevice)controller);
							continue;
						}	
						
						// A differing timestamp means the device information was updated after the
						// controller was created, so that controller is closed and dropped.
						if(timestamps.get(controller) != device.getLastTimestampInformationUpdate()) {
							removeController((ControllerDevice)controller);
						}
					}
						
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
			
			try {
				sleep(5000);
			} catch (Exception e) {}
		}
	}
	
	
	public ControllerDevice addController(Device device) {
		
		ControllerDevice controller = new ControllerDevice(device);
		
		Shared.lcontroller.add(controller);
		
		if(Shared.window != null){
			try {
				Shared.window.getArticPanel().addTab(Shared.getMessage(device.information.name), Serialization.toPrettyString(device));
			}catch(Exception e) {}
		}
		
		return controller;
	
	}
	
	
	
	public void removeController(ControllerDevice controller) {
		
		try {
			
			timestamps.remove(controller);
			
			controller.close();
			
			Shared.lcontroller.remove(controller);
			
			if(Shared.window != null){
				Device device = controller.getDevice();
				Shared.window.getArticPanel().removeTab(Shared.getMessage(device.information.name));
			}
			
			
		}catch(Exception e) {}
	}

}
