package garsavik.myduino.utils;

/**
 * One weather condition of an event: a virtual sensor (a key of X10Home.getVirtualSensors), a
 * comparison (a value of R.array.condition_value) and the value compared with.
 */
public class SensorCondition {

    private String sensor;
    private String condition;
    private double value;

    public SensorCondition(String sensor, String condition, double value){
        this.sensor = sensor;
        this.condition = condition;
        this.value = value;
    }

    public String getSensor() {
        return sensor;
    }

    public String getCondition() {
        return condition;
    }

    public double getValue() {
        return value;
    }
}
