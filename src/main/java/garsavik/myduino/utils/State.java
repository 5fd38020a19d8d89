/*
 * Switch states, each paired with a numeric command code.
 */
package garsavik.myduino.utils;

public enum State {
	Unknown(0), On(2), Off(3);
	private int command;
		 
	State(int command){
		this.command = command;
	}
	public int getCommand(){
		return this.command;
	}
}
