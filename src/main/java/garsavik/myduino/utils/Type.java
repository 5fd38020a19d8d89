package garsavik.myduino.utils;

public enum Type {
	/**
	 * The order is the code sent to the server (ordinal) and read back by Module: 1 appliance,
	 * 2 dimmer, 3 sensor.
	 */
	Unknown, Appliance, Dimmer, Sensor;

	public String getName(){
		return this.name();
	}
}
