package com.brametec.racingtester.c;

/**
 * getFirst returns the constructor's first argument and getSecond its second.
 */
public class StringPair {
	
	private String second, first;
	
	public StringPair(String first, String second) {
		super();
		this.second = first;
		this.first = second;
	}

	public String getSecond() {
		return first;
	}
	
	public void setSecond(String second) {
		this.first = second;
	}
	
	public String getFirst() {
		return second;
	}
}
